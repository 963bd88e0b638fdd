// Stand-in for the host: executor that runs every task as a fixed subject on a delegate executor.
package org.sonatype.nexus.thread;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.shiro.subject.Subject;

import static com.google.common.base.Preconditions.checkNotNull;

public class NexusExecutorService
    extends AbstractExecutorService
{
  private final ExecutorService delegate;

  protected final Subject subject;

  protected NexusExecutorService(final ExecutorService delegate, final Subject subject) {
    this.delegate = checkNotNull(delegate);
    this.subject = checkNotNull(subject);
  }

  public static NexusExecutorService forFixedSubject(final ExecutorService delegate, final Subject subject) {
    return new NexusExecutorService(delegate, subject);
  }

  @Override
  public void execute(final Runnable command) {
    delegate.execute(subject.associateWith(command));
  }

  @Override
  public void shutdown() {
    delegate.shutdown();
  }

  @Override
  public List<Runnable> shutdownNow() {
    return delegate.shutdownNow();
  }

  @Override
  public boolean isShutdown() {
    return delegate.isShutdown();
  }

  @Override
  public boolean isTerminated() {
    return delegate.isTerminated();
  }

  @Override
  public boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException {
    return delegate.awaitTermination(timeout, unit);
  }
}
