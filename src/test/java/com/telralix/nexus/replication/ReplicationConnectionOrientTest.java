/*
 * Runs the connection lifecycle with the source host started with nexus.datastore.enabled set to
 * false, while the target runs in its default configuration. A create succeeds and a duplicate
 * name is refused with an error id of name. After a restart on the same directory, the one
 * connection and its real password are still there. Deleting it leaves neither target repository
 * replicating.
 */
package com.telralix.nexus.replication;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.nexus.replication.ReplicationConnectionApiTest.CONNECTIONS;
import static com.telralix.nexus.replication.ReplicationConnectionApiTest.connection;
import static com.telralix.nexus.replication.ReplicationConnectionApiTest.read;
import static com.telralix.nexus.replication.ReplicationConnectionApiTest.replication;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ReplicationConnectionOrientTest
{
  @TempDir
  Path source;

  @TempDir
  Path target;

  @Test
  void orientSourceCreatesKeepsAndDeletesConnection() throws Exception {
    try (TestHost targetHost = TestHost.start(target)) {
      // Closed before the second start on the same source directory, so the second instance has to
      // read what the first one stored.
      try (TestHost sourceHost = TestHost.start(source, "nexus.datastore.enabled", "false")) {
        HttpResponse<String> created = sourceHost.call("POST", CONNECTIONS,
            connection("c1", "raw-hosted", targetHost.url(), "raw-hosted", "secret"));
        assertEquals(200, created.statusCode(), created.body());
        // The duplicate uses a different source and destination, maven-releases. The final check
        // that maven-releases is not replicating therefore shows the refused request never touched
        // the target.
        HttpResponse<String> duplicate = sourceHost.call("POST", CONNECTIONS,
            connection("c1", "maven-releases", targetHost.url(), "maven-releases", "secret"));
        assertEquals(400, duplicate.statusCode());
        assertEquals("name", read(duplicate).get(0).get("id").asText());
      }
      try (TestHost sourceHost = TestHost.start(source, "nexus.datastore.enabled", "false")) {
        JsonNode list = read(sourceHost.call("GET", CONNECTIONS, null));
        assertEquals(1, list.size());
        assertEquals("raw-hosted", list.get(0).get("sourceRepositoryName").asText());
        assertEquals("secret", sourceHost.lookup(ReplicationConnectionManager.class).getByName("c1").get()
            .getDestinationInstancePassword());

        assertEquals(204, sourceHost.call("DELETE", CONNECTIONS + "/c1", null).statusCode());
        assertEquals(0, read(sourceHost.call("GET", CONNECTIONS, null)).size());
        // raw-hosted was enabled by c1 and must be released by the delete.
        assertFalse(replication(targetHost, "raw-hosted").at("/replication/enabled").asBoolean());
        assertFalse(replication(targetHost, "maven-releases").at("/replication/enabled").asBoolean());
      }
    }
  }
}
