/*
 * Drives the target-side replication endpoints on a single host, with no source instance. Enabling
 * records the connection and source names and switches raw-hosted to REPLICATION_ONLY. A second
 * enable is refused against repositoryName. Disabling clears the connection name and restores
 * ALLOW, and disabling again is refused with an explanatory message.
 */
package com.telralix.nexus.replication;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.nexus.replication.ReplicationConnectionApiTest.read;
import static com.telralix.nexus.replication.ReplicationConnectionApiTest.replication;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplicationTargetApiTest
{
  static final String TARGET = "/service/rest/beta/replicationtarget/repository";

  @TempDir
  Path work;

  @Test
  void enableRecordsConnectionAndDisableRestoresWritePolicy() throws Exception {
    try (TestHost host = TestHost.start(work)) {
      // The source repository name is only recorded on the target, so it need not exist anywhere.
      String enable = "{\"targetRepositoryName\":\"raw-hosted\",\"replicationConnectionName\":\"c1\","
          + "\"sourceRepositoryName\":\"src\"}";
      assertEquals(204, host.call("PUT", TARGET + "/enable", enable).statusCode());
      JsonNode enabled = replication(host, "raw-hosted");
      assertTrue(enabled.at("/replication/enabled").asBoolean());
      assertEquals("c1", enabled.at("/replication/connectionName").asText());
      assertEquals("src", enabled.at("/replication/sourceRepoName").asText());
      assertEquals("REPLICATION_ONLY", enabled.at("/storage/writePolicy").asText());

      // Enabling a repository that already replicates answers 400, with the error tied to
      // repositoryName.
      HttpResponse<String> again = host.call("PUT", TARGET + "/enable", enable);
      assertEquals(400, again.statusCode());
      assertEquals("repositoryName", read(again).get(0).get("id").asText());

      assertEquals(204, host.call("DELETE", TARGET + "/raw-hosted/enable", null).statusCode());
      JsonNode disabled = replication(host, "raw-hosted");
      assertFalse(disabled.at("/replication/enabled").asBoolean());
      // asText yields an empty string both for a missing node and for an empty field, so this
      // accepts either form of a cleared name.
      assertEquals("", disabled.at("/replication/connectionName").asText());
      assertEquals("ALLOW", disabled.at("/storage/writePolicy").asText());

      HttpResponse<String> notReplicating = host.call("DELETE", TARGET + "/raw-hosted/enable", null);
      assertEquals(400, notReplicating.statusCode());
      assertTrue(read(notReplicating).get(0).get("message").asText().contains("does not have replication enabled"));
    }
  }
}
