/*
 * Tests pull replication between two TestHosts: a raw-proxy on the target, pointed at the source's
 * raw-hosted, gets a scheduled replication.pull task and a continuation token when preemptive pull
 * is enabled. Running the task stores content added on the source after the proxy was created but
 * not content from before. The task is removed when the flag is turned off or the repository is
 * deleted, and tasks and tokens are read through the target's host REST endpoints.
 */
package com.telralix.nexus.replication.internal.pull;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.replication.TestHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PullReplicationTaskTest
{
  private static final ObjectMapper json = new ObjectMapper();

  private static final String REPOSITORIES = "/service/rest/host/repositories";

  @TempDir
  Path sourceWork;

  @TempDir
  Path targetWork;

  /**
   * Checked exceptions are wrapped so the helper can run inside await conditions.
   */
  private static JsonNode read(final TestHost host, final String path) {
    try {
      return json.readTree(host.call("GET", path, null).body());
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Looks for a cron-scheduled pull task for raw-proxy; null means none is scheduled.
   */
  private static JsonNode pullTask(final TestHost host) {
    for (JsonNode task : read(host, "/service/rest/host/tasks")) {
      if ("replication.pull".equals(task.path("typeId").asText()) && "cron".equals(task.path("schedule").asText())
          && "raw-proxy".equals(task.path("repositoryName").asText()))
      {
        return task;
      }
    }
    return null;
  }

  private static String token(final TestHost host) {
    for (JsonNode repository : read(host, REPOSITORIES)) {
      if ("raw-proxy".equals(repository.path("name").asText())) {
        // asText(null) gives null when the token is missing, which the await treats as not ready
        // yet.
        return repository.at("/attributes/replication/continuationToken").asText(null);
      }
    }
    return null;
  }

  private static void setPull(final TestHost host, final boolean enabled) throws Exception {
    // Only the replication flag is sent, and 200 is expected.
    HttpResponse<String> response = host.call("PUT", REPOSITORIES + "/raw-proxy",
        "{\"attributes\":{\"replication\":{\"preemptivePullEnabled\":" + enabled + "}}}");
    assertEquals(200, response.statusCode(), response.body());
  }

  @Test
  void pullTaskFollowsTheFlagAndStoresOnlyContentAddedSinceTheProxyWasCreated() throws Exception {
    try (TestHost target = TestHost.start(targetWork); TestHost source = TestHost.start(sourceWork)) {
      // before.txt exists before the proxy is created, so the pull must not fetch it.
      assertEquals(201, source.call("PUT", "/repository/raw-hosted/before.txt", "old").statusCode());
      HttpResponse<String> created = target.call("POST", REPOSITORIES,
          "{\"name\":\"raw-proxy\",\"recipe\":\"raw-proxy\",\"remoteUrl\":\"" + source.url()
              + "/repository/raw-hosted/\",\"attributes\":{\"replication\":{\"preemptivePullEnabled\":true}}}");
      assertEquals(201, created.statusCode(), created.body());
      TestHost.await(() -> pullTask(target) != null && token(target) != null, "pull task and continuation token");
      String createdToken = token(target);
      // A short pause so after.txt is stored after the token was taken.
      Thread.sleep(5);
      assertEquals(201, source.call("PUT", "/repository/raw-hosted/after.txt", "new").statusCode());

      HttpResponse<String> run = target.call("POST", "/service/rest/host/tasks?wait=true",
          "{\"typeId\":\"replication.pull\",\"properties\":{\"repositoryName\":\"raw-proxy\"}}");
      assertTrue(run.body().contains("\"lastRunState\":\"OK\""), run.body());
      // A successful pull advances the token.
      assertNotEquals(createdToken, token(target));
      // With the source closed, after.txt can only come from what the pull already stored on the
      // target, and before.txt is not found.
      source.close();
      assertEquals("new", target.call("GET", "/repository/raw-proxy/after.txt", null).body());
      assertNotEquals(200, target.call("GET", "/repository/raw-proxy/before.txt", null).statusCode());

      // Turning the flag off removes the task and turning it on schedules it again; deleting the
      // repository, answered with 204, removes it too.
      setPull(target, false);
      TestHost.await(() -> pullTask(target) == null, "pull task removed");
      setPull(target, true);
      TestHost.await(() -> pullTask(target) != null, "pull task scheduled again");
      assertEquals(204, target.call("DELETE", REPOSITORIES + "/raw-proxy", null).statusCode());
      TestHost.await(() -> pullTask(target) == null, "pull task removed with the repository");
    }
  }
}
