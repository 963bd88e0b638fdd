// Stand-in for the host: base class of a task; the scheduler calls configure, then call.
package org.sonatype.nexus.scheduling;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public abstract class TaskSupport
    implements Callable<Object>
{
  protected final Logger log = LoggerFactory.getLogger(getClass());

  private volatile TaskConfiguration configuration;

  private volatile boolean canceled;

  public TaskSupport() {
    this(true);
  }

  /**
   * taskLoggingEnabled is ignored in this stub, unlike Nexus, where it decides whether the task
   * writes its own task log.
   */
  public TaskSupport(final boolean taskLoggingEnabled) {
  }

  public void configure(final TaskConfiguration configuration) {
    this.configuration = checkNotNull(configuration);
  }

  public TaskConfiguration getConfiguration() {
    checkState(configuration != null, "Task not configured");
    return configuration;
  }

  /**
   * Runs the task once.
   */
  @Override
  public Object call() throws Exception {
    getConfiguration();
    return execute();
  }

  protected abstract Object execute() throws Exception;

  /**
   * Describes what the task does.
   */
  public abstract String getMessage();

  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }
}
