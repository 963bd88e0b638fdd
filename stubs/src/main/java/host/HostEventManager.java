// Stand-in for the host: the event bus, over Guava's; asynchronous subscribers get their events on an executor.
package host;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventManager;

@Named
@Singleton
public class HostEventManager
    implements EventManager
{
  private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "event-dispatch");
    thread.setDaemon(true);
    return thread;
  });

  private final EventBus syncBus = new EventBus("host");

  private final EventBus asyncBus = new AsyncEventBus("host-async", executor);

  @Override
  public void register(final Object handler) {
    (handler instanceof EventAware.Asynchronous ? asyncBus : syncBus).register(handler);
  }

  @Override
  public void unregister(final Object handler) {
    (handler instanceof EventAware.Asynchronous ? asyncBus : syncBus).unregister(handler);
  }

  @Override
  public void post(final Object event) {
    syncBus.post(event);
    asyncBus.post(event);
  }
}
