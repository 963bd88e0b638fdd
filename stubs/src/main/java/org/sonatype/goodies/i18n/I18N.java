// Stand-in for the host: creates message bundle proxies returning each method's default text.
package org.sonatype.goodies.i18n;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.sonatype.goodies.i18n.MessageBundle.DefaultMessage;

public final class I18N
{
  private I18N() {
  }

  public static <T extends MessageBundle> T create(final Class<T> type) {
    Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
        (instance, method, args) -> invoke(type, instance, method, args));
    return type.cast(proxy);
  }

  private static Object invoke(final Class<?> type, final Object proxy, final Method method, final Object[] args) {
    if (method.getDeclaringClass() == Object.class) {
      switch (method.getName()) {
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        default:
          return type.getName() + " message bundle";
      }
    }
    DefaultMessage message = method.getAnnotation(DefaultMessage.class);
    if (message == null) {
      throw new IllegalStateException("No default message for " + type.getName() + "." + method.getName());
    }
    // Only the DefaultMessage text is used here, unlike the goodies I18N, which first looks the
    // message up in a resource bundle.
    return args == null || args.length == 0 ? message.value() : String.format(message.value(), args);
  }
}
