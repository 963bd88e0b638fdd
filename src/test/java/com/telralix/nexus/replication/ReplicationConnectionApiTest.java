/*
 * Runs end-to-end tests of the replication connection REST API between a source and a target host,
 * and holds static helpers that the other replication tests import. The first test creates a
 * connection and checks that the target repository switches to replication-only writes. It also
 * checks that the stored password is masked, updates and moves the connection, restarts the source
 * and deletes the connection. The second test sends refused requests: a duplicate name, an unknown
 * source repository, an unreachable target and mismatched formats. It checks that neither the
 * target repositories nor the stored connections change.
 */
package com.telralix.nexus.replication;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.replication.db.model.ReplicationConnection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplicationConnectionApiTest
{
  static final String CONNECTIONS = "/service/rest/beta/replication/connection";

  /**
   * The API returns this value in place of a stored password. Sending it back in an update keeps
   * the stored password, and sending it on create stores no password at all.
   */
  static final String PLACEHOLDER = "#~stored-password~#";

  /**
   * Shared by the importing tests for building request bodies and parsing responses.
   */
  static final ObjectMapper json = new ObjectMapper();

  @TempDir
  Path source;

  @TempDir
  Path target;

  /**
   * Builds the JSON body for create and update requests. The username is always admin and
   * trust-store use is always off, so only names, URL and password vary.
   */
  static String connection(final String name, final String sourceRepo, final String url, final String targetRepo,
                           final String password)
  {
    return json.createObjectNode().put("name", name).put("sourceRepositoryName", sourceRepo)
        .put("destinationInstanceUrl", url).put("destinationInstanceUsername", "admin")
        .put("destinationInstancePassword", password).put("destinationRepositoryName", targetRepo)
        .put("useTrustStore", false).toString();
  }

  static JsonNode read(final HttpResponse<String> response) throws Exception {
    return json.readTree(response.body());
  }

  /**
   * Scans the host's repository listing and returns the attributes node of the named repository,
   * failing the test when no name matches. Callers read the replication fields and
   * storage.writePolicy from it.
   */
  static JsonNode replication(final TestHost host, final String repository) throws Exception {
    for (JsonNode repo : read(host.call("GET", "/service/rest/host/repositories", null))) {
      if (repo.get("name").asText().equals(repository)) {
        return repo.get("attributes");
      }
    }
    throw new AssertionError("no repository " + repository);
  }

  /**
   * Creates a raw hosted repository with the ALLOW_ONCE write policy and expects 201. That policy
   * differs from the ALLOW seen on raw-hosted, so a later check can tell the original policy was
   * restored.
   */
  static void addRawRepository(final TestHost host, final String name) throws Exception {
    assertEquals(201, host.call("POST", "/service/rest/host/repositories",
        "{\"name\":\"" + name + "\",\"recipe\":\"raw-hosted\",\"attributes\":{\"storage\":{\"writePolicy\":\"ALLOW_ONCE\"}}}")
        .statusCode());
  }

  @Test
  void connectionIsCreatedUpdatedKeptOverRestartAndDeleted() throws Exception {
    try (TestHost targetHost = TestHost.start(target)) {
      addRawRepository(targetHost, "raw-two");
      String url = targetHost.url();
      TestHost sourceHost = TestHost.start(source);
      try {
        // Creation answers 200 with a non-empty id. It immediately marks the target's raw-hosted
        // as replicating from c1 and sets its write policy to REPLICATION_ONLY.
        HttpResponse<String> created = sourceHost.call("POST", CONNECTIONS,
            connection("c1", "raw-hosted", url, "raw-hosted", "secret"));
        assertEquals(200, created.statusCode(), created.body());
        assertFalse(read(created).path("id").asText().isEmpty());
        JsonNode enabled = replication(targetHost, "raw-hosted");
        assertTrue(enabled.at("/replication/enabled").asBoolean());
        assertEquals("c1", enabled.at("/replication/connectionName").asText());
        assertEquals("raw-hosted", enabled.at("/replication/sourceRepoName").asText());
        assertEquals("REPLICATION_ONLY", enabled.at("/storage/writePolicy").asText());

        JsonNode list = read(sourceHost.call("GET", CONNECTIONS, null));
        assertEquals(1, list.size());
        assertEquals(PLACEHOLDER, list.get(0).get("destinationInstancePassword").asText());
        assertEquals(PLACEHOLDER, read(sourceHost.call("GET", CONNECTIONS + "/c1", null))
            .get("destinationInstancePassword").asText());

        // Updating with the placeholder as password leaves the real secret stored, as the manager
        // lookup below confirms.
        HttpResponse<String> unchanged = sourceHost.call("PUT", CONNECTIONS + "/c1",
            connection("c1", "raw-hosted", url, "raw-hosted", PLACEHOLDER));
        assertEquals(200, unchanged.statusCode(), unchanged.body());
        assertEquals("secret", sourceHost.lookup(ReplicationConnectionManager.class).getByName("c1").get()
            .getDestinationInstancePassword());

        // Moving the destination to raw-two releases raw-hosted, turning replication off and
        // setting its policy back to ALLOW, and enables replication on raw-two.
        HttpResponse<String> moved = sourceHost.call("PUT", CONNECTIONS + "/c1",
            connection("c1", "raw-hosted", url, "raw-two", PLACEHOLDER));
        assertEquals(200, moved.statusCode(), moved.body());
        assertFalse(replication(targetHost, "raw-hosted").at("/replication/enabled").asBoolean());
        assertEquals("ALLOW", replication(targetHost, "raw-hosted").at("/storage/writePolicy").asText());
        assertEquals("c1", replication(targetHost, "raw-two").at("/replication/connectionName").asText());
      }
      finally {
        sourceHost.close();
      }

      // Restarting on the same directory shows that the moved destination and the real password
      // both persist.
      sourceHost = TestHost.start(source);
      try {
        JsonNode kept = read(sourceHost.call("GET", CONNECTIONS + "/c1", null));
        assertEquals("raw-two", kept.get("destinationRepositoryName").asText());
        assertEquals("secret", sourceHost.lookup(ReplicationConnectionManager.class).getByName("c1").get()
            .getDestinationInstancePassword());

        // Deleting turns replication off on raw-two and restores its earlier ALLOW_ONCE policy,
        // not the ALLOW seen on raw-hosted.
        assertEquals(204, sourceHost.call("DELETE", CONNECTIONS + "/c1", null).statusCode());
        assertEquals(0, read(sourceHost.call("GET", CONNECTIONS, null)).size());
        JsonNode restored = replication(targetHost, "raw-two");
        assertFalse(restored.at("/replication/enabled").asBoolean());
        assertEquals("ALLOW_ONCE", restored.at("/storage/writePolicy").asText());
      }
      finally {
        sourceHost.close();
      }
    }
  }

  @Test
  void refusedConnectionsLeaveTargetAndStoreUnchanged() throws Exception {
    try (TestHost targetHost = TestHost.start(target); TestHost sourceHost = TestHost.start(source)) {
      addRawRepository(targetHost, "raw-two");
      String url = targetHost.url();
      assertEquals(200, sourceHost.call("POST", CONNECTIONS,
          connection("c1", "raw-hosted", url, "raw-hosted", "secret")).statusCode());

      // A second c1 is refused with an error whose id is name. raw-two must stay unreplicated with
      // its original policy, and raw-hosted keeps c1.
      HttpResponse<String> duplicate = sourceHost.call("POST", CONNECTIONS,
          connection("c1", "raw-hosted", url, "raw-two", "secret"));
      assertEquals(400, duplicate.statusCode());
      assertEquals("name", read(duplicate).get(0).get("id").asText());
      assertFalse(replication(targetHost, "raw-two").at("/replication/enabled").asBoolean());
      assertEquals("ALLOW_ONCE", replication(targetHost, "raw-two").at("/storage/writePolicy").asText());
      assertEquals("c1", replication(targetHost, "raw-hosted").at("/replication/connectionName").asText());

      // An update naming an unknown source repository is refused. The target keeps replicating and
      // the stored source and destination stay as before.
      HttpResponse<String> invalidMove = sourceHost.call("PUT", CONNECTIONS + "/c1",
          connection("c1", "no-such-repo", url, "raw-two", PLACEHOLDER));
      assertEquals(400, invalidMove.statusCode());
      assertTrue(replication(targetHost, "raw-hosted").at("/replication/enabled").asBoolean());
      JsonNode kept = read(sourceHost.call("GET", CONNECTIONS + "/c1", null));
      assertEquals("raw-hosted", kept.get("sourceRepositoryName").asText());
      assertEquals("raw-hosted", kept.get("destinationRepositoryName").asText());

      // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
      // which gives a URL that refuses connections.
      String deadUrl;
      try (ServerSocket socket = new ServerSocket(0)) {
        deadUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
      }
      // With an unknown source, the error is reported against sourceRepositoryName with status 400
      // even though the target URL is also unreachable.
      HttpResponse<String> unknownSource = sourceHost.call("POST", CONNECTIONS,
          connection("c2", "no-such-repo", deadUrl, "raw-hosted", "secret"));
      assertEquals(400, unknownSource.statusCode());
      assertEquals("sourceRepositoryName", read(unknownSource).get(0).get("id").asText());

      // With a valid source, the unreachable target yields 500 instead of a field error.
      assertEquals(500, sourceHost.call("POST", CONNECTIONS,
          connection("c2", "raw-hosted", deadUrl, "raw-hosted", "secret")).statusCode());

      // A raw source onto the maven2 target repository is refused with a same-format message, and
      // that repository stays unreplicated.
      HttpResponse<String> formats = sourceHost.call("POST", CONNECTIONS,
          connection("c2", "raw-hosted", url, "maven-releases", "secret"));
      assertEquals(400, formats.statusCode());
      assertTrue(formats.body().contains("same format"), formats.body());
      assertFalse(replication(targetHost, "maven-releases").at("/replication/enabled").asBoolean());

      // After all the refused creates, only c1 is stored.
      assertEquals(1, read(sourceHost.call("GET", CONNECTIONS, null)).size());

      // Creating with the placeholder as password stores null, because there is no earlier
      // password for the placeholder to keep.
      assertEquals(200, sourceHost.call("POST", CONNECTIONS,
          connection("c3", "maven-releases", url, "maven-releases", PLACEHOLDER)).statusCode());
      ReplicationConnectionManager manager = sourceHost.lookup(ReplicationConnectionManager.class);
      assertNull(manager.getByName("c3").get().getDestinationInstancePassword());

      // A fresh connection carrying only c3's id and the name c4 is passed to update. c3
      // disappears while the count stays at two (c1 and c4), so the rename replaced the row
      // instead of adding one.
      ReplicationConnection renamed = manager.newReplicationConnection();
      renamed.setId(manager.getByName("c3").get().getId());
      renamed.setName("c4");
      manager.update(renamed);
      assertTrue(manager.getByName("c3").isEmpty());
      assertEquals(2, manager.list().size());
    }
  }
}
