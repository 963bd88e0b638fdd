/*
 * Keeps one FileReplicationQueueImpl per identifier in a concurrent map. The map is rebuilt at
 * start from the files in the subclass's queue directory, and a queue is also created when an
 * event arrives for an identifier that has none. Most operations look up the identifier and
 * delegate to its queue, logging and doing nothing when no queue exists; takeNextBatch instead
 * needs the queue to exist. Subclasses supply the queue directory and the batch size and can react
 * to removed in-use entries through inUseRemoved. doStop closes the queues but keeps their files,
 * while deleteQueues also deletes the directory.
 */
package com.telralix.nexus.replication.internal;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.replication.QueueManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.sonatype.nexus.common.app.ApplicationDirectories;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.replication.BlobEvent;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Creates, maps and removes replication queue entries.
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public abstract class QueueManagerSupport
    extends StateGuardLifecycleSupport
    implements QueueManager
{
  /**
   * The key is the queue identifier, which is also the file name of that queue's pending file.
   */
  private final ConcurrentMap<String, ReplicationQueue> replicationQueues = new ConcurrentHashMap<>();

  private final ApplicationDirectories applicationDirectories;

  private final EventManager eventManager;

  /**
   * Handed to every queue created here; null turns off "has tasks" notifications.
   */
  @Nullable
  final Function<String, Object> eventFactory;

  private final boolean isOutbound;

  public QueueManagerSupport(
      final ApplicationDirectories applicationDirectories,
      final EventManager eventManager,
      @Nullable final Function<String, Object> eventFactory,
      final boolean isOutbound)
  {
    this.applicationDirectories = checkNotNull(applicationDirectories);
    this.eventManager = checkNotNull(eventManager);
    this.eventFactory = eventFactory;
    this.isOutbound = isOutbound;
  }

  @Override
  protected void doStart() throws Exception {
    // Files.walk is recursive and its stream holds directory handles, which is why it sits in
    // try-with-resources. Each pending file yields a queue, and opening it also reopens the
    // matching in-use file, so events taken before a restart remain in use until they are cleared
    // or removed.
    try (Stream<Path> paths = Files.walk(applicationDirectories.getWorkDirectory(getQueuePath()).toPath())) {
      paths.filter(Files::isRegularFile)
          .filter(path -> !path.getFileName().toString().endsWith(FileReplicationQueueImpl.IN_USE_SUFFIX))
          .forEach(path -> {
            String identifier = path.getFileName().toString();
            ReplicationQueue replicationQueue = createQueue(identifier, isOutbound);
            replicationQueues.put(identifier, replicationQueue);
            log.info("Loaded replication queue {} containing {} entries.", identifier, replicationQueue.size());
          });
    }
  }

  /**
   * Closes the files but leaves them on disk, so the next doStart loads the same entries.
   */
  protected void doStop() {
    for (ReplicationQueue replicationQueue : replicationQueues.values()) {
      replicationQueue.close();
    }
    replicationQueues.clear();
  }

  @Override
  public void addToQueue(final String identifier, final BlobEvent blobEvent) {
    addToQueue(identifier, blobEvent, true);
  }

  @Override
  public void addToQueue(final String identifier, final BlobEvent blobEvent, final boolean notify) {
    // computeIfAbsent creates at most one queue per identifier, even when two pushes for a new
    // identifier race.
    replicationQueues.computeIfAbsent(identifier, i -> createQueue(i, isOutbound)).push(blobEvent, notify);
  }

  @Override
  public List<BlobEvent> takeNextBatch(final String identifier) {
    // The identifier must already have a queue, made by addToQueue or loaded at start, because
    // nothing here checks for null.
    return replicationQueues.get(identifier).takeNextBatch();
  }

  @Override
  public void removeInUse(final String identifier) {
    ReplicationQueue replicationQueue = replicationQueues.get(identifier);
    if (replicationQueue != null) {
      replicationQueue.removeInUse();
      // The hook runs only after the queue's in-use events are removed, and never for an unknown
      // identifier.
      inUseRemoved(identifier);
    }
    else {
      log.debug("Replication queue {} not found, nothing to remove.", identifier);
    }
  }

  /**
   * Called when we remove an in use entry, in case any sub-class clean up is required.
   */
  protected void inUseRemoved(final String identifier) {
    // no-op by default
  }

  @Override
  public void clearInUse(final String identifier) {
    ReplicationQueue replicationQueue = replicationQueues.get(identifier);
    if (replicationQueue != null) {
      replicationQueue.clearInUse();
    }
    else {
      log.debug("Replication queue {} not found, nothing to remove.", identifier);
    }
  }

  @Override
  public void maybeNotify(final String identifier) {
    ReplicationQueue replicationQueue = replicationQueues.get(identifier);
    if (replicationQueue != null) {
      replicationQueue.maybeNotify();
    }
    else {
      log.debug("Replication queue {} not found, nothing to notify.", identifier);
    }
  }

  @Override
  @VisibleForTesting
  public void clearQueues() {
    for (ReplicationQueue replicationQueue : replicationQueues.values()) {
      // The entries are removed and the queue closed, so no file stays open after the map is
      // cleared.
      replicationQueue.removeAll();
      replicationQueue.close();
    }
    replicationQueues.clear();
  }

  @Override
  public void deleteQueues() {
    // first close the queues and clear the references
    for (ReplicationQueue replicationQueue : replicationQueues.values()) {
      // Closed before deletion so that no queue file is still open when its directory is removed.
      replicationQueue.close();
    }
    replicationQueues.clear();

    // now delete the queue files.
    try {
      FileUtils.deleteDirectory(applicationDirectories.getWorkDirectory(getQueuePath()));
    }
    catch (IOException e) {
      // A failed delete is logged and not thrown; the map is already empty by then.
      log.warn("Unable to delete replication queue directory", e);
    }
  }

  @Override
  public int size(final String identifier) {
    ReplicationQueue queue = replicationQueues.get(identifier);
    if (queue != null) {
      return queue.size();
    }
    // An unknown identifier reports 0 rather than failing.
    return 0;
  }

  @Override
  public Map<String, Integer> getQueueSizes() {
    // Builds a new map when called, and each size includes in-use entries.
    return replicationQueues.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().size()));
  }

  /**
   * A path under the work directory, read on start, on delete and on each queue creation, so it
   * has to stay the same for the manager's lifetime.
   */
  protected abstract String getQueuePath();

  protected abstract int getMaxBatchSize();

  protected ReplicationQueue getQueue(final String identifier) {
    return replicationQueues.get(identifier);
  }

  /**
   * Used both at start and in addToQueue, so all queues of this manager share its direction and
   * event factory.
   */
  private ReplicationQueue createQueue(final String identifier, final boolean isOutbound) {
    return new FileReplicationQueueImpl(
        applicationDirectories,
        eventManager,
        identifier,
        getMaxBatchSize(),
        getQueuePath(),
        eventFactory,
        isOutbound);
  }
}
