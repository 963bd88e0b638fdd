// Stand-in for the host: binds the plug-in's Spring-annotated components, with property values the host reads.
package host;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import org.eclipse.sisu.BeanEntry;
import org.eclipse.sisu.inject.BeanLocator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Scope;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;

class SpringComponents
{
  private final HostConfig config;

  SpringComponents(final HostConfig config) {
    this.config = config;
  }

  /**
   * The component classes under the given package whose property conditions hold.
   */
  List<Class<?>> find(final String basePackage) throws ClassNotFoundException {
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(new AnnotationTypeFilter(Component.class));
    List<Class<?>> types = new ArrayList<>();
    for (var candidate : scanner.findCandidateComponents(basePackage)) {
      Class<?> type = Class.forName(candidate.getBeanClassName());
      ConditionalOnProperty condition = type.getAnnotation(ConditionalOnProperty.class);
      if (condition == null || conditionHolds(condition)) {
        types.add(type);
      }
    }
    return types;
  }

  private boolean conditionHolds(final ConditionalOnProperty condition) {
    // Unlike Spring Boot, prefix and value are ignored here, and an empty havingValue holds only
    // for an empty property rather than for any value but false.
    for (String name : condition.name()) {
      String value = config.getProperties().getProperty(name);
      boolean holds = value == null ? condition.matchIfMissing() : condition.havingValue().equalsIgnoreCase(value.trim());
      if (!holds) {
        return false;
      }
    }
    return true;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  void bind(final Binder binder, final Class<?> type) {
    Scope scope = type.getAnnotation(Scope.class);
    var binding = binder.bind((Class) type).toProvider(new ComponentProvider<>(type));
    if (scope == null || !"prototype".equals(scope.value())) {
      binding.in(Singleton.class);
    }
  }

  /**
   * Calls the component's injectable constructor: {@code @Value} parameters get the host property, the others
   * come from the injector.
   */
  private class ComponentProvider<T>
      implements Provider<T>
  {
    private final Class<T> type;

    @Inject
    private Injector injector;

    @Inject
    private BeanLocator beanLocator;

    ComponentProvider(final Class<T> type) {
      this.type = type;
    }

    @Override
    public T get() {
      Constructor<?> constructor = Arrays.stream(type.getDeclaredConstructors())
          .filter(c -> c.isAnnotationPresent(jakarta.inject.Inject.class) || c.isAnnotationPresent(Inject.class))
          .findFirst().orElseGet(() -> type.getDeclaredConstructors()[0]);
      Parameter[] parameters = constructor.getParameters();
      Object[] arguments = new Object[parameters.length];
      for (int i = 0; i < parameters.length; i++) {
        Value value = parameters[i].getAnnotation(Value.class);
        arguments[i] = value != null
            ? convert(resolve(value.value()), parameters[i].getType())
            : lookUp(Key.get(parameters[i].getParameterizedType()));
      }
      try {
        constructor.setAccessible(true);
        return type.cast(constructor.newInstance(arguments));
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + type.getName(), e);
      }
    }

    private Object lookUp(final Key<?> key) {
      Iterator<? extends BeanEntry<Annotation, ?>> beans = beanLocator.locate(key).iterator();
      return beans.hasNext() ? beans.next().getValue() : injector.getInstance(key);
    }
  }

  /**
   * Resolves {@code ${key:default}} against the host properties.
   */
  private String resolve(final String expression) {
    // Unlike Spring, only a whole ${key:default} is resolved; embedded placeholders and
    // expressions are returned as written.
    if (!expression.startsWith("${") || !expression.endsWith("}")) {
      return expression;
    }
    String body = expression.substring(2, expression.length() - 1);
    int colon = body.indexOf(':');
    String key = colon < 0 ? body : body.substring(0, colon);
    String defaultValue = colon < 0 ? null : body.substring(colon + 1);
    return config.get(key, defaultValue);
  }

  private static Object convert(final String value, final Class<?> type) {
    if (type == int.class || type == Integer.class) {
      return Integer.parseInt(value);
    }
    return value;
  }
}
