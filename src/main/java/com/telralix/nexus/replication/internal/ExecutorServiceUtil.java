/*
 * Builds the thread pools used by replication from injected settings: a one-thread scheduler for
 * the file watcher, a bounded consumer pool, and one shared ingester pool. Each file-watcher or
 * consumer call builds a new executor, while the ingester pool is built lazily once and returned
 * to every caller. Each executor is wrapped so that its tasks run under the fixed task subject,
 * and its threads are named after their thread group. scheduleFileWatcher runs a task repeatedly
 * using the configured period and unit.
 */
package com.telralix.nexus.replication.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.thread.NexusExecutorService;
import org.sonatype.nexus.thread.NexusScheduledExecutorService;
import org.sonatype.nexus.thread.NexusThreadFactory;

import static org.sonatype.nexus.security.subject.FakeAlmightySubject.TASK_SUBJECT;

/**
 * Helper class to create various scheduled ExecutorService and thread executor
 * service configurable values.
 */
@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ExecutorServiceUtil
{
  private static final String FILEWATCH_THREADGROUP_NAME = "replication-flwatcher";

  private static final String CONSUMER_THREADGROUP_NAME = "replication-flconsumer";

  private static final String INGESTER_THREADGROUP_NAME = "replication-ingester";

  /**
   * Time between file watcher runs, counted in filewatchUnit; the default is 1.
   */
  private final long filewatchPeriod;

  /**
   * Parsed from a TimeUnit constant name such as SECONDS; an unknown name makes TimeUnit.valueOf
   * throw IllegalArgumentException while the constructor runs.
   */
  private final TimeUnit filewatchUnit;

  private final int consumerCorePoolSize;

  private final int consumerMaxPoolSize;

  /**
   * Capacity of the consumer work queue. A ThreadPoolExecutor only starts threads beyond the core
   * size once this queue is full, and it rejects tasks when both the queue and the maximum pool
   * size are used up.
   */
  private final int consumerMaxQueued;

  private final int consumerKeepAliveTime;

  private final int ingesterCorePoolSize;

  private final int ingesterMaxPoolSize;

  private final int ingesterKeepAliveTime;

  /**
   * Capacity of the ingester work queue. With the defaults (core and max 10, queue 1000), at most
   * 10 tasks run and 1000 wait. A further submit is rejected with RejectedExecutionException,
   * because no rejection handler is passed and ThreadPoolExecutor uses its default policy.
   */
  private final int ingesterMaxQueued;

  /**
   * Declared volatile so that the double-checked locking in getIngesterExecutorService publishes
   * the fully built executor to other threads.
   */
  private volatile ExecutorService ingesterExecutorService;

  @Inject
  public ExecutorServiceUtil(@Named("${nexus.replication.filewatch.period:-1}")
                             final long filewatchPeriod,
                             @Named("${nexus.replication.filewatch.unit:-SECONDS}")
                             final String fileWatchUnit,
                             @Named("${nexus.replication.filewatch.consumer.corePoolSize:-10}")
                             final int consumerCorePoolSize,
                             @Named("${nexus.replication.filewatch.consumer.maxPoolSize:-10}")
                             final int consumerMaxPoolSize,
                             @Named("${nexus.replication.filewatch.consumer.maxQueued:-100}")
                             final int consumerMaxQueued,
                             @Named("${nexus.replication.filewatch.consumer.keepAliveTime:-30}")
                             final int consumerKeepAliveTime,
                             @Named("${nexus.replication.ingester.corePoolSize:-10}")
                             final int ingesterCorePoolSize,
                             @Named("${nexus.replication.ingester.maxPoolSize:-10}")
                             final int ingesterMaxPoolSize,
                             @Named("${nexus.replication.ingester.maxQueued:-1000}")
                             final int ingesterMaxQueued,
                             @Named("${nexus.replication.ingester.keepAliveTime:-30}")
                             final int ingesterKeepAliveTime)
  {
    this.filewatchPeriod = filewatchPeriod;
    this.filewatchUnit = TimeUnit.valueOf(fileWatchUnit);
    this.consumerCorePoolSize = consumerCorePoolSize;
    this.consumerMaxPoolSize = consumerMaxPoolSize;
    this.consumerMaxQueued = consumerMaxQueued;
    this.consumerKeepAliveTime = consumerKeepAliveTime;
    this.ingesterCorePoolSize = ingesterCorePoolSize;
    this.ingesterMaxPoolSize = ingesterMaxPoolSize;
    this.ingesterMaxQueued = ingesterMaxQueued;
    this.ingesterKeepAliveTime = ingesterKeepAliveTime;
  }

  /**
   * Create a configured single ScheduledExecutorService for this instance.
   * Executor should be called a cancel to stop any scheduling.
   */
  public ScheduledExecutorService newFileWatcherScheduledExecutorService() {
    // A core size of 1 means every scheduled run uses one thread; the caller gets a new executor
    // each time and must cancel or shut it down to stop the schedule.
    return NexusScheduledExecutorService
        .forFixedSubject(
            new ScheduledThreadPoolExecutor(
                1,
                new NexusThreadFactory(FILEWATCH_THREADGROUP_NAME, FILEWATCH_THREADGROUP_NAME))
            ,
            TASK_SUBJECT
        );
  }

  /**
   * Create a configured ExecutorService for this instance.
   */
  public ExecutorService newConsumerExecutorService() {
    // Each call builds a separate pool, so callers do not share it; the keep-alive for threads
    // above the core size is counted in seconds.
    return NexusExecutorService
        .forFixedSubject(
            new ThreadPoolExecutor(
                consumerCorePoolSize,
                consumerMaxPoolSize,
                consumerKeepAliveTime,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(consumerMaxQueued),
                new NexusThreadFactory(CONSUMER_THREADGROUP_NAME, CONSUMER_THREADGROUP_NAME)
            ),
            TASK_SUBJECT
        );
  }

  /**
   * Return the shared ingester ExecutorService, creating it on first use.
   */
  public ExecutorService getIngesterExecutorService() {
    // Double-checked locking: the read outside the lock skips locking once the pool exists, and
    // the second check inside the lock stops two racing first callers from each building a pool.
    if (ingesterExecutorService == null) {
      synchronized (this) {
        if (ingesterExecutorService == null) {
          ingesterExecutorService = NexusExecutorService
              .forFixedSubject(
                  new ThreadPoolExecutor(
                      ingesterCorePoolSize,
                      ingesterMaxPoolSize,
                      ingesterKeepAliveTime,
                      TimeUnit.SECONDS,
                      new LinkedBlockingQueue<>(ingesterMaxQueued),
                      new NexusThreadFactory(INGESTER_THREADGROUP_NAME, INGESTER_THREADGROUP_NAME)
                  ),
                  TASK_SUBJECT
              );
        }
      }
    }
    return ingesterExecutorService;
  }

  /**
   * Start watching.
   *
   * @param scheduledExecutorService - schedule to execute on
   * @param runnable - what to execute
   */
  public void scheduleFileWatcher(ScheduledExecutorService scheduledExecutorService, Runnable runnable) {
    // The first run starts at once because the initial delay is 0, and later runs follow every
    // filewatchPeriod units. A period of zero or less makes scheduleAtFixedRate throw
    // IllegalArgumentException.
    scheduledExecutorService.scheduleAtFixedRate(runnable, 0, filewatchPeriod, filewatchUnit);
  }
}
