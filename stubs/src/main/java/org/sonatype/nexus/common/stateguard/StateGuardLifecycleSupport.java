// Stand-in for the host: lifecycle base class whose start/stop run doStart/doStop once.
package org.sonatype.nexus.common.stateguard;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.lifecycle.Lifecycle;

public abstract class StateGuardLifecycleSupport
    extends ComponentSupport
    implements Lifecycle
{
  /**
   * State names; strings so that {@link Guarded#by()} can name them.
   */
  public static final class State
  {
    public static final String NEW = "NEW";

    public static final String STARTED = "STARTED";

    public static final String STOPPED = "STOPPED";

    public static final String FAILED = "FAILED";

    private State() {
    }
  }

  private volatile String state = State.NEW;

  public boolean isStarted() {
    return State.STARTED.equals(state);
  }

  /**
   * Starts once; a stopped or failed instance may be started again.
   */
  @Override
  public synchronized void start() throws Exception {
    if (isStarted()) {
      return;
    }
    try {
      doStart();
      state = State.STARTED;
    }
    catch (Exception | Error e) {
      state = State.FAILED;
      throw e;
    }
  }

  /**
   * Stops once; does nothing unless started.
   */
  @Override
  public synchronized void stop() throws Exception {
    if (!isStarted()) {
      return;
    }
    try {
      doStop();
      state = State.STOPPED;
    }
    catch (Exception | Error e) {
      state = State.FAILED;
      throw e;
    }
  }

  protected void doStart() throws Exception {
    // nothing by default
  }

  protected void doStop() throws Exception {
    // nothing by default
  }
}
