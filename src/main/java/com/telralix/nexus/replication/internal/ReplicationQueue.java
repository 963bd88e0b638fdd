package com.telralix.nexus.replication.internal;

import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.replication.BlobEvent;

/**
 * Events are held as files and consumed oldest first. takeNext is nullable, so callers must handle
 * a null result.
 */
@FeatureFlag(name = "nexus.replication.v1.enabled")
public interface ReplicationQueue {

  /**
   * Add {@link BlobEvent} to the end of the queue.
   */
  public void push(final BlobEvent blobEvent);

  /**
   * Add {@link BlobEvent} to the end of the queue, firing the added event only when notify is true.
   */
  public void push(final BlobEvent blobEvent, final boolean notify);

  /**
   * Fire this queue's item-added event if this queue is not empty.
   */
  public void maybeNotify();

  /**
   * Takes the oldest {@link BlobEvent} off the queue and marks it in use
   */
  @Nullable
  public BlobEvent takeNext();

  /**
   * Takes the next batch of queued {@link BlobEvent}s.
   */
  public List<BlobEvent> takeNextBatch();

  /**
   * Clears the "in use" state of this queue.
   */
  public void clearInUse();

  /**
   * Removes the "in use" state of this queue.
   */
  public void removeInUse();

  /**
   * Size of this queue.
   */
  public int size();

  /**
   * Removes all queued and in-use events
   */
  public void removeAll();

  /**
   * Closes underlying file handles.
   */
  public void close();
}
