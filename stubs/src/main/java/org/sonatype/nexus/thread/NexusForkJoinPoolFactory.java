// Stand-in for the host: fork-join pools whose worker threads carry a name prefix.
package org.sonatype.nexus.thread;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

public final class NexusForkJoinPoolFactory
{
  private NexusForkJoinPoolFactory() {
  }

  public static ForkJoinPool createForkJoinPool(final String namePrefix) {
    return new ForkJoinPool(Runtime.getRuntime().availableProcessors(), pool -> {
      ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
      thread.setName(namePrefix + thread.getPoolIndex());
      return thread;
    }, null, false);
  }
}
