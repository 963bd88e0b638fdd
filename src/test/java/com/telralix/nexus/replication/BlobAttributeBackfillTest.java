/*
 * Exercises the task that backfills asset attributes onto existing blobs and moves the blob
 * store's replication status. The parameterized test writes blobs with replication disabled and
 * marks one blob direct-path. It then enables replication, runs the task and checks status and
 * headers. After that it checks that new and attached blobs already carry attributes and that a
 * second run fails. The other test substitutes a blocking backfill service, cancels mid-run and
 * expects the status to stay upgrading.
 */
package com.telralix.nexus.replication;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.replication.internal.BlobAttributeBackfillService;
import com.telralix.nexus.replication.internal.BlobAttributeBackfillTask;
import com.telralix.nexus.replication.internal.ReplicationBlobMetadataStorageImpl;
import host.storage.FileBlobStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.replication.ReplicationBlobStoreStatusManager;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInterruptedException;

import static com.telralix.nexus.replication.ReplicationConnectionApiTest.read;
import static com.telralix.nexus.replication.SourceSide.headers;
import static com.telralix.nexus.replication.SourceSide.propertiesOf;
import static com.telralix.nexus.replication.SourceSide.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlobAttributeBackfillTest
{
  private static final String TASK = "{\"typeId\":\"replication.blobattributesbackfill\",\"properties\":{\"blobstore\":\"default\"}}";

  @TempDir
  Path work;

  /**
   * Reads the status straight from the host's blobstores.json, under attributes, replication,
   * status of the store named default.
   */
  private String status() throws Exception {
    for (JsonNode store : ReplicationConnectionApiTest.json.readTree(work.resolve("blobstores.json").toFile())) {
      if (store.get("name").asText().equals("default")) {
        return store.at("/attributes/replication/status").asText();
      }
    }
    throw new AssertionError("no blob store default");
  }

  /**
   * A blob counts as backfilled when any header starts with the asset attribute prefix.
   */
  private static boolean hasAssetAttributes(final Properties headers) {
    return headers.stringPropertyNames().stream().anyMatch(name -> name.startsWith("attributes.asset."));
  }

  @ParameterizedTest(name = "datastore {0}")
  @ValueSource(strings = {"true", "false"})
  void backfillAttachesAssetAttributesOnceAndSkipsDirectPathBlobs(final String datastore) throws Exception {
    try (TestHost host = TestHost.start(work, "nexus.datastore.enabled", datastore,
        "host.capability.replication", "disabled"))
    {
      put(host, "a.txt", "a");
      put(host, "b.txt", "b");
      assertFalse(hasAssetAttributes(headers(work, "a.txt")));
      // Appending the direct-path flag to b's properties file makes the backfill skip b, which the
      // assertions on b below check.
      Files.writeString(propertiesOf(work, "b.txt"), "BlobStore.direct-path=true\n", StandardOpenOption.APPEND);
      assertEquals(204, host.call("POST", "/service/rest/host/capabilities/replication/enable", null).statusCode());
      // Enabling replication over blobs written while it was off leaves the store marked as
      // missing attributes until the task runs.
      assertEquals("ATTRIBUTES_MISSING", status());

      JsonNode run = read(host.call("POST", "/service/rest/host/tasks?wait=true", TASK));
      assertEquals("OK", run.get("lastRunState").asText(), run.toString());
      assertEquals("ATTRIBUTES_PRESENT", status());
      Properties a = headers(work, "a.txt");
      assertTrue(hasAssetAttributes(a), a.toString());
      // Processed blobs also get a version header, which the skipped b lacks.
      assertEquals("3.77.0", a.getProperty("nexus.version"));
      Properties b = headers(work, "b.txt");
      assertFalse(hasAssetAttributes(b), b.toString());
      assertFalse(b.containsKey("nexus.version"));

      put(host, "c.txt", "c");
      assertTrue(hasAssetAttributes(headers(work, "c.txt")));
      FileBlobStore blobStore = (FileBlobStore) host.lookup(BlobStoreManager.class).get("default");
      BlobId d = blobStore.create(new ByteArrayInputStream(new byte[]{1}), Map.of());
      // Attaching stores an OffsetDateTime as a typed header. 1.5 seconds after the epoch becomes
      // 1500 behind the epoch-millis prefix.
      host.lookup(ReplicationBlobMetadataStorageImpl.class).attach(blobStore, d, null, new NestedAttributesMap(
          "attributes", new HashMap<>(Map.of("added", OffsetDateTime.parse("1970-01-01T00:00:01.500Z")))), null);
      assertEquals("{datetimeepochmillis}1500", blobStore.getBlobAttributes(d).getHeaders().get("attributes.asset.added"));

      JsonNode again = read(host.call("POST", "/service/rest/host/tasks?wait=true", TASK));
      // A rerun on a store already marked present fails with this message and leaves the status as
      // it was.
      assertEquals("FAILED", again.get("lastRunState").asText(), again.toString());
      assertTrue(again.get("lastError").asText().contains("already has attributes present"), again.toString());
      assertEquals("ATTRIBUTES_PRESENT", status());
    }
  }

  @Test
  void cancelStopsTheBackfillAndLeavesTheStatusUpgrading() throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try (TestHost host = TestHost.start(work)) {
      BlobStoreManager blobStoreManager = host.lookup(BlobStoreManager.class);
      FileBlobStore blobStore = (FileBlobStore) blobStoreManager.get("default");
      // With 200 blobs, cancelling during the first call leaves most of them unprocessed.
      for (int i = 0; i < 200; i++) {
        blobStore.create(new ByteArrayInputStream(new byte[]{(byte) i}), Map.of("Bucket.repo-name", "raw-hosted"));
      }
      CountDownLatch entered = new CountDownLatch(1);
      CountDownLatch release = new CountDownLatch(1);
      AtomicInteger processed = new AtomicInteger();
      // The replacement service counts calls and signals the first entry. It then waits up to ten
      // seconds for release and restores the interrupt flag if interrupted.
      BlobAttributeBackfillService blocking = (store, blobId, attributes) -> {
        processed.incrementAndGet();
        entered.countDown();
        try {
          release.await(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      };
      BlobAttributeBackfillTask task = new BlobAttributeBackfillTask(blocking, blobStoreManager,
          host.lookup(ReplicationBlobStoreStatusManager.class));
      TaskConfiguration configuration = new TaskConfiguration();
      configuration.setString("blobstore", "default");
      task.configure(configuration);

      Future<Object> run = executor.submit(task::call);
      assertTrue(entered.await(10, TimeUnit.SECONDS));
      // Cancel is requested while the task is parked inside the first blob. Release then lets that
      // call return so the task can see the cancel.
      task.cancel();
      release.countDown();
      // The run may end normally or throw; if it throws, the cause must be a
      // TaskInterruptedException marked as cancelled.
      try {
        run.get(10, TimeUnit.SECONDS);
      }
      catch (ExecutionException e) {
        assertTrue(assertInstanceOf(TaskInterruptedException.class, e.getCause()).isCanceled());
      }
      // Fewer than 200 calls shows the loop stopped early, and the status stays upgrading instead
      // of becoming present.
      assertTrue(processed.get() < 200, String.valueOf(processed.get()));
      assertEquals("ATTRIBUTES_UPGRADING", status());
    }
    finally {
      executor.shutdownNow();
    }
  }
}
