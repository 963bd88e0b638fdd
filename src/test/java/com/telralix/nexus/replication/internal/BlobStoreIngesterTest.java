package com.telralix.nexus.replication.internal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.telralix.nexus.replication.QueueManager;
import com.telralix.nexus.replication.events.ReplicationIngestQueueItemAddedEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.replication.BlobEvent;
import org.sonatype.nexus.repository.replication.BlobEventType;
import org.sonatype.nexus.repository.replication.ReplicationIngester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlobStoreIngesterTest
{
  /**
   * A fresh instance per test, since JUnit creates a new test object for each test method;
   * stopExecutors shuts its ingester executor down.
   */
  private final ExecutorServiceUtil executors = new ExecutorServiceUtil(1, "SECONDS", 1, 1, 1, 30, 4, 4, 100, 30);

  /**
   * Answers getFormat with the raw format and every other call with null, so the ingester is
   * looked up for "raw".
   */
  private final Repository raw = (Repository) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[]{Repository.class},
      (proxy, method, args) -> "getFormat".equals(method.getName()) ? new Format("raw") : null);

  /**
   * Every call returns the raw proxy, so any repository name an event carries, here "r", resolves
   * to it.
   */
  private final RepositoryManager repositoryManager = (RepositoryManager) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[]{RepositoryManager.class}, (proxy, method, args) -> raw);

  /**
   * In-memory queue of one blob store: a taken batch stays in use until removed or cleared.
   */
  private static class ListQueue
      implements QueueManager
  {
    /**
     * Events waiting to be taken, in arrival order.
     */
    final List<BlobEvent> queued = new ArrayList<>();

    /**
     * The batch last taken and not yet removed.
     */
    final List<BlobEvent> inUse = new ArrayList<>();

    public synchronized void addToQueue(final String name, final BlobEvent event) {
      queued.add(event);
    }

    public synchronized List<BlobEvent> takeNextBatch(final String name) {
      // The batch is the whole queue, with no size limit; each event is flagged in use and moved
      // to inUse.
      List<BlobEvent> batch = new ArrayList<>(queued);
      batch.forEach(event -> event.withInUse(true));
      inUse.addAll(batch);
      queued.clear();
      return batch;
    }

    public synchronized void removeInUse(final String name) {
      inUse.clear();
    }

    public synchronized void clearInUse(final String name) {
      // The taken events go back ahead of newer ones, in their taken order, so a retry sees them
      // first.
      queued.addAll(0, inUse);
      inUse.clear();
    }

    /**
     * These do nothing, and getQueueSizes reports no queues.
     */
    public void clearQueues() { }

    public void deleteQueues() { }

    public void maybeNotify(final String name) { }

    public synchronized int size(final String name) {
      // Taken but unremoved events count too, so zero means every taken batch was removed.
      return queued.size() + inUse.size();
    }

    public Map<String, Integer> getQueueSizes() {
      return Map.of();
    }
  }

  @AfterEach
  void stopExecutors() {
    // shutdownNow interrupts a run that is still blocked, such as the overridden execute if
    // release was never counted down.
    executors.getIngesterExecutorService().shutdownNow();
  }

  @Test
  void failingBlobIsRetriedUpToTheLimitThenDroppedAndTheRunClearsItsFlag() {
    ListQueue queue = new ListQueue();
    AtomicInteger failed = new AtomicInteger();
    List<String> ingested = new CopyOnWriteArrayList<>();
    ReplicationIngester ingester = (blobId, blobStore, repository, type) -> {
      if (blobId.equals("bad")) {
        failed.incrementAndGet();
        throw new IllegalStateException("no blob " + blobId);
      }
      ingested.add(blobId);
    };
    // Only the format "raw" yields an ingester. The final 3 is the retry limit the assertion of
    // four failures rests on.
    BlobStoreIngester blobStoreIngester = new BlobStoreIngester(format -> "raw".equals(format) ? ingester : null,
        queue, repositoryManager, executors, 3);
    queue.addToQueue("default", new BlobEvent().withBlobId("bad").withRepositoryName("r")
        .withBlobEventType(BlobEventType.ADDED));
    queue.addToQueue("default", new BlobEvent().withBlobId("good").withRepositoryName("r")
        .withBlobEventType(BlobEventType.ADDED));
    AtomicBoolean running = new AtomicBoolean(true);

    blobStoreIngester.execute("default", running);

    // With a limit of 3, "bad" fails four times, the first try plus three retries, and is then
    // dropped, while "good" is ingested once.
    assertEquals(4, failed.get());
    assertEquals(List.of("good"), ingested);
    // Zero shows the dropped blob is left neither queued nor in use.
    assertEquals(0, queue.size("default"));
    // execute clears the flag it was given once the run ends.
    assertFalse(running.get());
  }

  @Test
  void watcherRunsOneIngesterPerBlobStoreAtATime() throws Exception {
    List<String> runs = new CopyOnWriteArrayList<>();
    CountDownLatch release = new CountDownLatch(1);
    // Records the store, blocks until release opens or 10 seconds pass, then clears the status
    // flag as the first test shows execute does.
    BlobStoreIngester blocking = new BlobStoreIngester(format -> null, new ListQueue(), repositoryManager, executors, 3)
    {
      @Override
      public void execute(final String blobstore, final AtomicBoolean status) {
        runs.add(blobstore);
        try {
          release.await(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        status.set(false);
      }
    };
    // Posted events are discarded; the watcher only needs some EventManager.
    EventManager events = new EventManager()
    {
      public void register(final Object handler) { }

      public void unregister(final Object handler) { }

      public void post(final Object event) { }
    };
    ReplicationIngestQueueWatcherImpl watcher = new ReplicationIngestQueueWatcherImpl(blocking, executors, events);

    // Three events for default arrive while its first run is blocked and one for other; with one
    // run per store at a time, exactly two runs are expected.
    watcher.on(new ReplicationIngestQueueItemAddedEvent("default"));
    watcher.on(new ReplicationIngestQueueItemAddedEvent("default"));
    watcher.on(new ReplicationIngestQueueItemAddedEvent("other"));
    watcher.on(new ReplicationIngestQueueItemAddedEvent("default"));
    awaitRuns(runs, 2);
    // The pause gives a wrongly started extra run time to appear before the count is checked.
    Thread.sleep(300);
    assertEquals(2, runs.size(), runs.toString());
    assertTrue(runs.containsAll(List.of("default", "other")));

    // After release the default run ends and clears its flag; the pause lets that happen before
    // the next event, which must then start a third run.
    release.countDown();
    Thread.sleep(300);
    watcher.on(new ReplicationIngestQueueItemAddedEvent("default"));
    awaitRuns(runs, 3);
    assertEquals("default", runs.get(2));
  }

  /**
   * Polls up to 100 times at 50 ms, about five seconds, then asserts the exact count, so extra
   * runs fail too.
   */
  private static void awaitRuns(final List<String> runs, final int count) throws InterruptedException {
    for (int i = 0; i < 100 && runs.size() < count; i++) {
      Thread.sleep(50);
    }
    assertEquals(count, runs.size(), runs.toString());
  }
}
