/*
 * Tests the replication ingest task on a TestHost acting as target: blobs are written straight
 * into the default blob store's files, sync logs under replication/sync_logs name them by id, and
 * running the task adds or deletes content in the target repository and records the last log it
 * completed. The scheduled run is held off by the cron setting, so each ingest happens when the
 * test asks for it through the tasks endpoint.
 */
package com.telralix.nexus.replication.internal;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import com.telralix.nexus.replication.TestHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.BlobIdLocationResolver;
import org.sonatype.nexus.blobstore.api.BlobId;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplicationSyncLogTaskTest
{
  /**
   * A cron expression whose first firing lies far beyond the test's run.
   */
  private static final String NEVER = "0 0 0 1 1 ? 2099";

  @TempDir
  Path work;

  private Path store() {
    return work.resolve("blobs/default");
  }

  /**
   * Sync logs are kept per repository under the blob store's replication/sync_logs directory.
   */
  private Path syncLogs(final String repository) {
    return store().resolve("replication/sync_logs").resolve(repository);
  }

  private String placeBlob(final TestHost host, final String repository, final String path, final String text)
      throws Exception
  {
    String id = UUID.randomUUID().toString();
    // The files go where the host's BlobIdLocationResolver puts this id, so the blob store finds
    // them by id; the location has no extension, so .bytes and .properties are added.
    String location = store().resolve(host.lookup(BlobIdLocationResolver.class).getLocation(new BlobId(id))).toString();
    Files.createDirectories(Paths.get(location).getParent());
    Files.writeString(Paths.get(location + ".bytes"), text);
    // The properties give the blob its asset path and its repository.
    Files.writeString(Paths.get(location + ".properties"),
        "BlobStore.blob-name=" + path + "\nBucket.repo-name=" + repository + "\n");
    return id;
  }

  private void writeLog(final String repository, final String name, final String text) throws Exception {
    Files.createDirectories(syncLogs(repository));
    Files.writeString(syncLogs(repository).resolve(name), text);
  }

  private static void enable(final TestHost host) throws Exception {
    // Enables raw-hosted as target of connection c1 with raw-hosted as source; 204 is expected.
    HttpResponse<String> response = host.call("PUT", "/service/rest/beta/replicationtarget/repository/enable",
        "{\"targetRepositoryName\":\"raw-hosted\",\"replicationConnectionName\":\"c1\","
            + "\"sourceRepositoryName\":\"raw-hosted\"}");
    assertEquals(204, response.statusCode(), response.body());
  }

  private static void ingest(final TestHost host) throws Exception {
    // The run must report lastRunState OK; content can still appear afterwards, so callers poll
    // for it.
    HttpResponse<String> response = host.call("POST", "/service/rest/host/tasks?wait=true",
        "{\"typeId\":\"replication.ingest\"}");
    assertEquals(200, response.statusCode(), response.body());
    assertTrue(response.body().contains("\"lastRunState\":\"OK\""), response.body());
  }

  /**
   * Wrapping the checked exception lets this run inside await's BooleanSupplier.
   */
  private static int status(final TestHost host, final String path) {
    try {
      return host.call("GET", path, null).statusCode();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  void addAndDeleteRecordsChangeTheTargetRepository() throws Exception {
    try (TestHost host = TestHost.start(work, "nexus.replication.ingest.cron", NEVER)) {
      enable(host);
      String blob = placeBlob(host, "raw-hosted", "docs/a.txt", "hello");
      // An "A" record names a blob id to add.
      writeLog("raw-hosted", "2026-01-01T10-00-00.000.log", "A " + blob + "\n");
      ingest(host);
      TestHost.await(() -> status(host, "/repository/raw-hosted/docs/a.txt") == 200, "a.txt ingested");
      assertEquals("hello", host.call("GET", "/repository/raw-hosted/docs/a.txt", null).body());
      // last_completed holds the name of the last log read.
      assertEquals("2026-01-01T10-00-00.000.log", Files.readString(syncLogs("raw-hosted").resolve("last_completed")));

      // A later log with a "D" record for the same blob removes the asset, and last_completed
      // moves on to that log.
      writeLog("raw-hosted", "2026-01-01T10-00-01.000.log", "D " + blob + "\n");
      ingest(host);
      TestHost.await(() -> status(host, "/repository/raw-hosted/docs/a.txt") == 404, "a.txt deleted");
      assertEquals("2026-01-01T10-00-01.000.log", Files.readString(syncLogs("raw-hosted").resolve("last_completed")));
    }
  }

  @Test
  void onlyNewWellNamedLogsOfTargetRepositoriesAreReadAndUnknownCodesAreSetAside() throws Exception {
    try (TestHost host = TestHost.start(work, "nexus.replication.ingest.cron", NEVER)) {
      enable(host);
      String b = placeBlob(host, "raw-hosted", "b.txt", "b");
      String c = placeBlob(host, "raw-hosted", "c.txt", "c");
      String m = placeBlob(host, "maven-releases", "m/m.txt", "m");
      // last_completed already names a log, so that log and the earlier one are not read again;
      // both add c, which stays absent.
      writeLog("raw-hosted", "last_completed", "2026-01-01T10-00-05.000.log");
      writeLog("raw-hosted", "2026-01-01T10-00-04.000.log", "A " + c + "\n");
      writeLog("raw-hosted", "2026-01-01T10-00-05.000.log", "A " + c + "\n");
      // This name lacks the .000 part the other names carry, so its "A" line for c is ignored.
      writeLog("raw-hosted", "2026-01-01T10-00-07.log", "A " + c + "\n");
      // Only this newer log is read: its unknown "Z" line is set aside in a .error-lines file
      // while its "A" line for b is still applied.
      writeLog("raw-hosted", "2026-01-01T10-00-06.000.log", "Z " + c + "\nA " + b + "\n");
      // maven-releases was not enabled as a target, so its log is not read and gets no
      // last_completed.
      writeLog("maven-releases", "2026-01-01T10-00-06.000.log", "A " + m + "\n");
      ingest(host);

      TestHost.await(() -> status(host, "/repository/raw-hosted/b.txt") == 200, "b.txt ingested");
      // The default blob store's ingest queue exists after the run; waiting for it to drain
      // ensures nothing, such as c, is still pending before the 404 checks.
      ReplicationIngestQueueManagerImpl queue = host.lookup(ReplicationIngestQueueManagerImpl.class);
      assertTrue(queue.getQueueSizes().containsKey("default"));
      TestHost.await(() -> queue.size("default") == 0, "ingest queue drained");
      assertEquals(404, status(host, "/repository/raw-hosted/c.txt"));
      assertEquals(404, status(host, "/repository/maven-releases/m/m.txt"));
      assertEquals("Z " + c, new String(Files.readAllBytes(
          syncLogs("raw-hosted").resolve("2026-01-01T10-00-06.000.log.error-lines")), StandardCharsets.UTF_8).trim());
      assertEquals("2026-01-01T10-00-06.000.log", Files.readString(syncLogs("raw-hosted").resolve("last_completed")));
      assertFalse(Files.exists(syncLogs("maven-releases").resolve("last_completed")));
    }
  }
}
