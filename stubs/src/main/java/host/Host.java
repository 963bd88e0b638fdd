// Stand-in for the host: builds the injector over the plug-in, starts its lifecycles, registers its event
// subscribers and serves its REST resources and the host routes on 127.0.0.1.
package host;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;
import org.eclipse.sisu.BeanEntry;
import org.eclipse.sisu.inject.BeanLocator;
import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.QualifiedTypeBinder;
import org.eclipse.sisu.space.QualifiedTypeVisitor;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.ParameterKeys;
import org.eclipse.sisu.wire.WireModule;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.rest.Resource;

public final class Host
    implements AutoCloseable
{
  private static final Logger log = LoggerFactory.getLogger(Host.class);

  /**
   * Jersey warns that each resource bean's interfaces are no provider contracts; the resources are served all the same.
   */
  private static final java.util.logging.Logger providersLog =
      java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

  static {
    providersLog.setLevel(java.util.logging.Level.SEVERE);
  }

  private final HostConfig config;

  private final List<Class<?>> beanTypes = Collections.synchronizedList(new ArrayList<>());

  private final List<Object> started = new ArrayList<>();

  private final ExecutorService httpExecutor = Executors.newCachedThreadPool();

  private Injector injector;

  private HttpServer server;

  private Host(final HostConfig config) {
    this.config = config;
  }

  public static void main(final String[] args) throws Exception {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(args[0])) {
      properties.load(in);
    }
    Host host = start(properties);
    Runtime.getRuntime().addShutdownHook(new Thread(host::close, "host-shutdown"));
    Thread.currentThread().join();
  }

  public static Host start(final Properties properties) throws Exception {
    Host host = new Host(new HostConfig(properties));
    try {
      host.doStart();
    }
    catch (Exception | Error e) {
      host.close();
      throw e;
    }
    return host;
  }

  /**
   * The bean bound for a type, as the host's injection hands it to a constructor.
   */
  public <T> T lookup(final Class<T> type) {
    return injector.getInstance(BeanLocator.class).locate(Key.get(type)).iterator().next().getValue();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  private void doStart() throws Exception {
    config.getWorkDirectory().mkdirs();
    SpringComponents springComponents = new SpringComponents(config);
    List<Class<?>> components = new ArrayList<>(springComponents.find("com.telralix"));
    components.removeIf(type -> !included(type));

    Module space = new SpaceModule(new URLClassSpace(Host.class.getClassLoader()), BeanScanning.GLOBAL_INDEX).with(binder -> {
      QualifiedTypeBinder typeBinder = new QualifiedTypeBinder(binder);
      return new QualifiedTypeVisitor((type, source) -> {
        if (included(type)) {
          beanTypes.add(type);
          typeBinder.hear(type, source);
        }
      });
    });
    Module hostModule = binder -> {
      binder.bind(ParameterKeys.PROPERTIES).toInstance(config.getProperties());
      binder.bind(HostConfig.class).toInstance(config);
      components.forEach(type -> springComponents.bind(binder, type));
    };
    injector = Guice.createInjector(new WireModule(space, hostModule));
    beanTypes.addAll(components);

    EventManager eventManager = lookup(EventManager.class);
    for (Class<?> type : beansOf(EventAware.class, EventAware.Asynchronous.class)) {
      eventManager.register(injector.getInstance(type));
    }

    List<Class<?>> managed = new ArrayList<>(beansAnnotated(ManagedLifecycle.class));
    managed.sort(Comparator.comparing(type -> type.getAnnotation(ManagedLifecycle.class).phase()));
    for (Class<?> type : managed) {
      Object bean = injector.getInstance(type);
      log.info("Starting {} ({})", type.getSimpleName(), type.getAnnotation(ManagedLifecycle.class).phase());
      if (bean instanceof Lifecycle) {
        ((Lifecycle) bean).start();
      }
      started.add(bean);
    }

    // the licensing module looks up every feature at start; a feature registers itself when created
    injector.getInstance(BeanLocator.class).locate(Key.get(AbstractNexusFeature.class)).forEach(BeanEntry::getValue);

    serve(Integer.parseInt(config.get("host.port", "8081")));
    log.info("Host started on {} ({} mode), work directory {}", getBaseUrl(),
        config.isDatastoreMode() ? "datastore" : "Orient", config.getWorkDirectory());
  }

  private void serve(final int port) throws IOException {
    ResourceConfig rest = new ResourceConfig().register(JacksonFeature.class).register(new HostExceptionMapper());
    beansOf(Resource.class).forEach(type -> rest.register(injector.getInstance(type)));
    ResourceConfig content = new ResourceConfig().register(JacksonFeature.class);
    beansOf(ContentRoute.class).forEach(type -> content.register(injector.getInstance(type)));

    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/service/rest", ContainerFactory.createContainer(HttpHandler.class, rest));
    server.createContext("/repository", ContainerFactory.createContainer(HttpHandler.class, content));
    server.setExecutor(httpExecutor);
    server.start();
  }

  /**
   * Whether the host keeps a bean type: its feature flags are on, and it belongs to the storage mode in use.
   */
  private boolean included(final Class<?> type) {
    if (!flagOn(type.getAnnotation(FeatureFlag.class)) || !flagOn(type.getPackage().getAnnotation(FeatureFlag.class))) {
      return false;
    }
    String name = type.getName();
    return !name.contains(config.isDatastoreMode() ? ".orient." : ".datastore.");
  }

  private boolean flagOn(final FeatureFlag flag) {
    return flag == null || config.getBoolean(flag.name(), flag.enabledByDefault());
  }

  private List<Class<?>> beansOf(final Class<?>... supertypes) {
    List<Class<?>> types = new ArrayList<>();
    synchronized (beanTypes) {
      for (Class<?> type : beanTypes) {
        for (Class<?> supertype : supertypes) {
          if (supertype.isAssignableFrom(type) && !types.contains(type)) {
            types.add(type);
          }
        }
      }
    }
    return types;
  }

  private List<Class<?>> beansAnnotated(final Class<ManagedLifecycle> annotation) {
    List<Class<?>> types = new ArrayList<>();
    synchronized (beanTypes) {
      beanTypes.stream().filter(type -> type.isAnnotationPresent(annotation) && !types.contains(type))
          .forEach(types::add);
    }
    return types;
  }

  /**
   * Stops serving, then stops the started beans in reverse order.
   */
  @Override
  public synchronized void close() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
    httpExecutor.shutdownNow();
    for (int i = started.size() - 1; i >= 0; i--) {
      Object bean = started.get(i);
      if (bean instanceof Lifecycle) {
        try {
          ((Lifecycle) bean).stop();
        }
        catch (Exception e) {
          log.warn("Failed to stop {}", bean.getClass().getSimpleName(), e);
        }
      }
    }
    started.clear();
    log.info("Host stopped");
  }
}
