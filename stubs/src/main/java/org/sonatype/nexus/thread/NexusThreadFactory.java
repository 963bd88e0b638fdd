// Stand-in for the host: names daemon threads "<prefix>-<n>" in a thread group.
package org.sonatype.nexus.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NexusThreadFactory
    implements ThreadFactory
{
  private final AtomicInteger counter = new AtomicInteger();

  private final String namePrefix;

  private final ThreadGroup group;

  public NexusThreadFactory(final String namePrefix, final String threadGroupName) {
    this.namePrefix = namePrefix;
    this.group = new ThreadGroup(threadGroupName);
  }

  @Override
  public Thread newThread(final Runnable runnable) {
    Thread thread = new Thread(group, runnable, namePrefix + "-" + counter.incrementAndGet());
    thread.setDaemon(true);
    return thread;
  }
}
