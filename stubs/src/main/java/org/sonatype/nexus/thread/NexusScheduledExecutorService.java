// Stand-in for the host: scheduled executor that runs every task as a fixed subject on a delegate.
package org.sonatype.nexus.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.shiro.subject.Subject;

public class NexusScheduledExecutorService
    extends NexusExecutorService
    implements ScheduledExecutorService
{
  private final ScheduledExecutorService delegate;

  private NexusScheduledExecutorService(final ScheduledExecutorService delegate, final Subject subject) {
    super(delegate, subject);
    this.delegate = delegate;
  }

  public static NexusScheduledExecutorService forFixedSubject(
      final ScheduledExecutorService delegate,
      final Subject subject)
  {
    return new NexusScheduledExecutorService(delegate, subject);
  }

  @Override
  public ScheduledFuture<?> schedule(final Runnable command, final long delay, final TimeUnit unit) {
    return delegate.schedule(subject.associateWith(command), delay, unit);
  }

  @Override
  public <V> ScheduledFuture<V> schedule(final Callable<V> callable, final long delay, final TimeUnit unit) {
    return delegate.schedule(subject.associateWith(callable), delay, unit);
  }

  @Override
  public ScheduledFuture<?> scheduleAtFixedRate(
      final Runnable command,
      final long initialDelay,
      final long period,
      final TimeUnit unit)
  {
    return delegate.scheduleAtFixedRate(subject.associateWith(command), initialDelay, period, unit);
  }

  @Override
  public ScheduledFuture<?> scheduleWithFixedDelay(
      final Runnable command,
      final long initialDelay,
      final long delay,
      final TimeUnit unit)
  {
    return delegate.scheduleWithFixedDelay(subject.associateWith(command), initialDelay, delay, unit);
  }
}
