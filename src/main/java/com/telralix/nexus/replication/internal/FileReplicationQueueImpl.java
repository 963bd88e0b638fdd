/*
 * Persists the blob events of one queue identifier in two file-backed tape queues, one for pending
 * events and one for events in use. takeNext and takeNextBatch move events from pending to in use;
 * the caller then either drops them with removeInUse once done or returns them with clearInUse.
 * The methods that change the queues are synchronized on the instance, so moves between the two
 * files never interleave. push posts a size change event counting both files, and an outbound
 * queue reports through removeInUse how many events were replicated. BlobEventConverter defines
 * the byte layout stored in both files.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.events.ReplicationQueueBlobReplicatedEvent;
import com.telralix.nexus.replication.events.ReplicationQueueSizeChangeEvent;
import com.squareup.tape.FileObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationDirectories;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.replication.BlobEvent;
import org.sonatype.nexus.repository.replication.BlobEventType;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * An implementation of {@link ReplicationQueue} that persists queued events to files. Events taken for processing
 * are kept 'in use' until they are removed or returned to the queue. It supports concurrent use.
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class FileReplicationQueueImpl extends ComponentSupport implements ReplicationQueue
{
  /**
   * Added to the identifier to name the in-use file; QueueManagerSupport uses it to skip those
   * files when it discovers queues at start.
   */
  public static final String IN_USE_SUFFIX = ".in_use";

  private final EventManager eventManager;

  private final String identifier;

  private final int maxBatchSize;

  /**
   * Events waiting to be taken, in FIFO order.
   */
  private final FileObjectQueue<BlobEvent> queue;

  /**
   * Events taken but not yet removed or returned; they are kept on disk so they survive a restart.
   */
  private final FileObjectQueue<BlobEvent> inUse;

  /**
   * When null, push and maybeNotify post no "has tasks" event, but size change events are still
   * posted.
   */
  @Nullable
  private final Function<String, Object> eventFactory;

  /**
   * If true this is an outbound queue and replicated events are posted, otherwise this is inbound.
   */
  private final boolean isOutbound;

  /**
   * from must read the fields in exactly the order toStream writes them, so adding or reordering a
   * field leaves existing queue files misread.
   */
  private static class BlobEventConverter implements FileObjectQueue.Converter<BlobEvent>
  {
    @Override
    public BlobEvent from(final byte[] bytes) throws IOException {
      try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
        // The event type is stored as its enum ordinal, so the order of the BlobEventType
        // constants must stay fixed for stored events to read back as the same type.
        return new BlobEvent()
            .withBlobId(in.readUTF())
            .withAssetPath(handleReadMaybeNull(in.readUTF()))
            .withBlobEventType(BlobEventType.values()[in.readInt()])
            .withInUse(in.readBoolean())
            .withRetryCount(in.readInt())
            .withReplicationConnectionId(handleReadMaybeNull(in.readUTF()))
            .withRepositoryName(in.readBoolean() ? in.readUTF() : null);
      }
    }

    @Override
    public void toStream(final BlobEvent blobEvent, final OutputStream os) throws IOException {
      try (DataOutputStream out = new DataOutputStream(os)) {
        // writeUTF throws NullPointerException on null and fails for strings whose modified UTF-8
        // form exceeds 65535 bytes, so the blob id must be present; the nullable fields go through
        // handleWriteMaybeNull.
        out.writeUTF(blobEvent.getBlobId());
        out.writeUTF(handleWriteMaybeNull(blobEvent.getAssetPath()));
        out.writeInt(blobEvent.getBlobEventType().ordinal());
        out.writeBoolean(blobEvent.isInUse());
        out.writeInt(blobEvent.getRetryCount());
        out.writeUTF(handleWriteMaybeNull(blobEvent.getReplicationConnectionId()));
        // The repository name is written after a presence flag rather than mapped to an empty
        // string, so null reads back as null and an empty name reads back as empty.
        out.writeBoolean(blobEvent.getRepositoryName() != null);
        if (blobEvent.getRepositoryName() != null) {
          out.writeUTF(blobEvent.getRepositoryName());
        }
      }
    }

    /**
     * Null and empty both become "", and handleReadMaybeNull turns "" back into null, so an empty
     * asset path or connection id comes back as null.
     */
    private String handleWriteMaybeNull(final String data) {
      if (data == null || data.isEmpty()) {
        return "";
      }
      return data;
    }

    private String handleReadMaybeNull(final String data) {
      if (data == null || data.isEmpty()) {
        return null;
      }
      return data;
    }
  }

  /**
   * Create a new replication queue.
   *
   * @param applicationDirectories The application directories
   * @param eventManager           Event manager to notify of size change
   * @param identifier             Identifier of the queue
   * @param maxBatchSize           Maximum number of entries allowed to be retrieved as a batch
   * @param queuePath              Path for queue files
   * @param eventFactory           Event factory used to notify that the queue has tasks
   * @param isOutbound             If this ReplicationQueue manages outbound items
   */
  public FileReplicationQueueImpl(
      final ApplicationDirectories applicationDirectories,
      final EventManager eventManager,
      final String identifier,
      final int maxBatchSize,
      final String queuePath,
      @Nullable final Function<String, Object> eventFactory,
      final boolean isOutbound)
  {
    this.eventManager = checkNotNull(eventManager);
    this.identifier = checkNotNull(identifier);
    this.maxBatchSize = maxBatchSize;
    this.eventFactory = eventFactory;
    this.isOutbound = isOutbound;
    try {
      // Both files live in the work directory for queuePath, named identifier and identifier +
      // IN_USE_SUFFIX; FileObjectQueue opens existing files, so events queued before a restart are
      // loaded again.
      File replicationQueueDirectory = applicationDirectories.getWorkDirectory(checkNotNull(queuePath));
      queue = new FileObjectQueue<>(new File(replicationQueueDirectory, identifier), new BlobEventConverter());
      inUse =
          new FileObjectQueue<>(new File(replicationQueueDirectory, identifier + IN_USE_SUFFIX),
              new BlobEventConverter());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void push(final BlobEvent blobEvent) {
    push(blobEvent, true);
  }

  @Override
  public synchronized void push(final BlobEvent blobEvent, final boolean notify) {
    // An event that is already marked in use goes straight into the in-use file, so a caller can
    // put an event back as still taken.
    if (blobEvent.isInUse()) {
      inUse.add(blobEvent);
    }
    else {
      queue.add(blobEvent);
    }
    if (notify && eventFactory != null) {
      eventManager.post(eventFactory.apply(identifier));
    }
    // Posted on every push with the combined size; for example, 3 pending plus 2 in use reports 5.
    eventManager.post(new ReplicationQueueSizeChangeEvent(isOutbound, size()));
  }

  @Override
  public void maybeNotify() {
    // Only pending events count here, so events that are only in use trigger no notification.
    if (eventFactory != null && queue.size() > 0) {
      eventManager.post(eventFactory.apply(identifier));
    }
  }

  @Nullable
  @Override
  public synchronized BlobEvent takeNext() {
    BlobEvent blobEvent = queue.peek();
    if (blobEvent != null) {
      // Added to the in-use file before it leaves the pending file, so an interruption between the
      // two steps leaves the event in both files rather than in neither.
      inUse.add(blobEvent.withInUse(true));
      queue.remove();
      return blobEvent;
    }
    return null;
  }

  @Override
  public synchronized List<BlobEvent> takeNextBatch() {
    // ArrayList rejects a negative capacity, so maxBatchSize must be zero or more; zero gives an
    // empty batch.
    List<BlobEvent> batch = new ArrayList<>(maxBatchSize);
    for (int i = 0; i < maxBatchSize; i++) {
      // Stops early when pending runs out: with maxBatchSize 3 and 2 events pending, the batch
      // holds 2 and both are now in use.
      BlobEvent e = takeNext();
      if (e == null) {
        break;
      }
      batch.add(e);
    }
    return batch;
  }

  /**
   * Return the 'in use' events to the queue with their 'in use' marker cleared.
   */
  @Override
  public synchronized void clearInUse() {
    // Each event moves to the tail of the pending file, behind the events already waiting there.
    while (inUse.size() > 0) {
      BlobEvent blobEvent = inUse.peek();
      inUse.remove();
      queue.add(blobEvent.withInUse(false));
    }
  }

  @Override
  public synchronized void removeInUse() {
    // Counted before draining, because the size is zero afterwards.
    int replicatedCount = inUse.size();
    while (inUse.size() > 0) {
      inUse.remove();
    }
    // Only an outbound queue reports the count, as a replicated event.
    if (isOutbound) {
      eventManager.post(new ReplicationQueueBlobReplicatedEvent(replicatedCount));
    }
  }

  @Override
  public int size() {
    return queue.size() + inUse.size();
  }

  @Override
  public void close() {
    queue.close();
    inUse.close();
  }

  @Override
  public synchronized void removeAll() {
    // Empties both files without posting any size or notify event.
    while (queue.size() > 0) {
      queue.remove();
    }
    while (inUse.size() > 0) {
      inUse.remove();
    }
  }
}
