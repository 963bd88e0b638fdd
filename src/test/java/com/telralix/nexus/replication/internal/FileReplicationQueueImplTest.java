/*
 * Tests the file-backed FileReplicationQueueImpl: a taken batch still counts in the size, survives
 * closing and reopening, and clearInUse makes it available again so takeNext returns it after the
 * event that was never taken. The EventManager stub records posted events so the last queue size
 * change can be checked.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.events.ReplicationQueueSizeChangeEvent;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.common.app.ApplicationDirectories;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.replication.BlobEvent;
import org.sonatype.nexus.repository.replication.BlobEventType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileReplicationQueueImplTest
{
  @TempDir
  Path work;

  private final List<Object> posted = new ArrayList<>();

  private final EventManager eventManager = new EventManager()
  {
    public void register(final Object handler) { }

    public void unregister(final Object handler) { }

    public void post(final Object event) {
      posted.add(event);
    }
  };

  private FileReplicationQueueImpl open() {
    ApplicationDirectories directories = path -> {
      File dir = work.resolve(path).toFile();
      dir.mkdirs();
      return dir;
    };
    // Each call builds a new queue on the same temporary directory, so calling it after close
    // reopens the stored state; 2 is the batch size, as the first batch of a and b shows.
    return new FileReplicationQueueImpl(directories, eventManager, "c1", 2, "replication/queue", null, true);
  }

  private static BlobEvent event(final String blobId) {
    return new BlobEvent().withBlobId(blobId).withAssetPath("/" + blobId).withBlobEventType(BlobEventType.ADDED)
        .withReplicationConnectionId("c1").withRepositoryName("raw");
  }

  @Test
  void batchIsReturnedByClearInUseAndKeptAcrossReopen() {
    FileReplicationQueueImpl queue = open();
    queue.push(event("a"));
    queue.push(event("b"));
    queue.push(event("c"));

    List<BlobEvent> batch = queue.takeNextBatch();
    assertEquals(List.of("a", "b"), batch.stream().map(BlobEvent::getBlobId).toList());
    assertTrue(batch.get(0).isInUse());
    // The two taken events still count, giving 3.
    assertEquals(3, queue.size());

    queue.close();
    queue = open();
    // Reopening keeps the untaken c and the taken a and b.
    assertEquals(3, queue.size());

    queue.clearInUse();
    // After clearInUse, c comes first, then the returned a and b, with asset path, repository and
    // event type read back intact.
    assertEquals("c", queue.takeNext().getBlobId());
    BlobEvent returned = queue.takeNext();
    assertEquals("a", returned.getBlobId());
    assertEquals("/a", returned.getAssetPath());
    assertEquals("raw", returned.getRepositoryName());
    assertEquals(BlobEventType.ADDED, returned.getBlobEventType());
    assertEquals("b", queue.takeNext().getBlobId());
    // An empty queue answers null.
    assertNull(queue.takeNext());

    // Clears the events takeNext handed out, so the size falls to zero.
    queue.removeInUse();
    assertEquals(0, queue.size());
    // The most recent size change posted carries 3, not the final 0.
    ReplicationQueueSizeChangeEvent last = (ReplicationQueueSizeChangeEvent) posted.stream()
        .filter(e -> e instanceof ReplicationQueueSizeChangeEvent).reduce((first, second) -> second).get();
    assertEquals(3, last.getQueueSize());
    queue.close();
  }
}
