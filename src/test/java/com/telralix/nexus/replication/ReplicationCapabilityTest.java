/*
 * Tests the replication capability lifecycle on a source host, with a second host acting as the
 * replication target. The source first starts with the capability disabled. Enabling it starts the
 * file listing watcher and registers exactly one ingest task, and a second enable adds nothing.
 * The test then seeds a connection, an ingest queue entry, and listing, lock and sync log files.
 * It restarts the source normally to show that stopping keeps all of that on disk. Finally,
 * disabling stops the watcher, removes the ingest task and the connection, and deletes every
 * seeded file and both replication directories.
 */
package com.telralix.nexus.replication;

import java.nio.file.Files;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.replication.internal.ReplicationCapability;
import com.telralix.nexus.replication.internal.ReplicationIngestQueueManagerImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.replication.BlobEvent;
import org.sonatype.nexus.repository.replication.BlobEventType;

import static com.telralix.nexus.replication.ReplicationConnectionApiTest.CONNECTIONS;
import static com.telralix.nexus.replication.ReplicationConnectionApiTest.addRawRepository;
import static com.telralix.nexus.replication.ReplicationConnectionApiTest.read;
import static com.telralix.nexus.replication.SourceSide.await;
import static com.telralix.nexus.replication.SourceSide.blobStore;
import static com.telralix.nexus.replication.SourceSide.connect;
import static com.telralix.nexus.replication.SourceSide.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplicationCapabilityTest
{
  private static final String ENABLE = "/service/rest/host/capabilities/replication/enable";

  private static final String DISABLE = "/service/rest/host/capabilities/replication/disable";

  @TempDir
  Path source;

  @TempDir
  Path target;

  /**
   * Counts entries in the host task listing with type replication.ingest that are not flagged
   * removed. Enable and disable are judged by this count, so a task that is only marked removed
   * does not count.
   */
  private static long ingestTasks(final TestHost host) throws Exception {
    long count = 0;
    for (JsonNode task : read(host.call("GET", "/service/rest/host/tasks", null))) {
      if (task.get("typeId").asText().equals("replication.ingest") && !task.get("removed").asBoolean()) {
        count++;
      }
    }
    return count;
  }

  @Test
  void enableActivatesStopKeepsStateDisableCleansUp() throws Exception {
    try (TestHost targetHost = TestHost.start(target)) {
      // Started with the capability property set to disabled so that the enable step shows a real
      // transition. It is not in try-with-resources because the same directory is closed and
      // restarted below.
      TestHost sourceHost = TestHost.start(source, "host.capability.replication", "disabled");
      Path blobs = blobStore(source);
      String id;
      try {
        assertFalse(sourceHost.lookup(FileListingWatcher.class).isStarted());
        assertEquals(0, ingestTasks(sourceHost));

        assertEquals(204, sourceHost.call("POST", ENABLE, null).statusCode());
        assertTrue(sourceHost.lookup(FileListingWatcher.class).isStarted());
        assertEquals(1, ingestTasks(sourceHost));
        // A repeated enable must still answer 204 and must not register a second ingest task.
        assertEquals(204, sourceHost.call("POST", ENABLE, null).statusCode());
        assertEquals(1, ingestTasks(sourceHost));
        String about = sourceHost.lookup(ReplicationCapability.Descriptor.class).about();
        assertTrue(about.contains("Replicates repository content between instances"), about);

        // The connection id is kept so that, after disable, the test can show the connection is
        // gone by id as well as from the REST listing.
        id = connect(sourceHost, "c1", targetHost.url(), "raw-hosted", false);
        ReplicationIngestQueueManagerImpl ingestQueue = sourceHost.lookup(ReplicationIngestQueueManagerImpl.class);
        // Queueing one blob event for the default queue gives the ingest store something to
        // persist under blobs/_replicationingest/default. The restart checks that file and disable
        // must delete it.
        ingestQueue.addToQueue("default", new BlobEvent()
            .withBlobId("x").withAssetPath("x").withBlobEventType(BlobEventType.ADDED).withRepositoryName("raw-hosted"));
        // Blocks until the default queue reports size zero, so the seeded files below are written
        // after the queued event has left the queue.
        await(() -> ingestQueue.size("default") == 0, "the ingest queue to be taken");
        // These files imitate a connection's listing file, a running lock and sync logs at two
        // directory depths. Disable has to remove nested and shallow logs alike.
        write(blobs.resolve("replication/c1-raw-hosted-filelisting.txt"), "ADDED x.bytes\n");
        write(blobs.resolve("replicator-running.lock"), "");
        write(blobs.resolve("replication/sync_logs/raw-hosted/raw/log-1.txt"), "x");
        write(blobs.resolve("replication/sync_logs/raw-hosted/log-2.txt"), "x");
      }
      finally {
        sourceHost.close();
      }

      // Restarted without the disabled property, so the capability comes up active and the state
      // written before the stop is expected to still be there.
      sourceHost = TestHost.start(source);
      try {
        assertEquals("c1", read(sourceHost.call("GET", CONNECTIONS + "/c1", null)).get("name").asText());
        assertTrue(Files.exists(blobs.resolve("replication/c1-raw-hosted-filelisting.txt")));
        assertTrue(Files.exists(blobs.resolve("replication/sync_logs/raw-hosted/log-2.txt")));
        assertTrue(Files.isRegularFile(source.resolve("blobs/_replicationingest/default")));
        assertTrue(Files.isDirectory(source.resolve("blobs/_replication")));

        // Disable answers 204 and must undo everything enable and the seeding produced, including
        // the persisted connection and the on-disk queue and listing directories.
        assertEquals(204, sourceHost.call("POST", DISABLE, null).statusCode());
        assertFalse(sourceHost.lookup(FileListingWatcher.class).isStarted());
        assertEquals(0, ingestTasks(sourceHost));
        assertEquals(0, read(sourceHost.call("GET", CONNECTIONS, null)).size());
        assertFalse(sourceHost.lookup(ReplicationConnectionManager.class).getById(id).isPresent());
        assertFalse(Files.exists(blobs.resolve("replication/c1-raw-hosted-filelisting.txt")));
        assertFalse(Files.exists(blobs.resolve("replicator-running.lock")));
        assertFalse(Files.exists(blobs.resolve("replication/sync_logs/raw-hosted/raw/log-1.txt")));
        assertFalse(Files.exists(blobs.resolve("replication/sync_logs/raw-hosted/log-2.txt")));
        assertFalse(Files.exists(source.resolve("blobs/_replication")));
        assertFalse(Files.exists(source.resolve("blobs/_replicationingest")));
      }
      finally {
        sourceHost.close();
      }
    }
  }
}
