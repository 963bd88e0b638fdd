// Stand-in for the host: marker for message interfaces whose methods carry their default text.
package org.sonatype.goodies.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface MessageBundle
{
  /**
   * Default text of a message; arguments of the method are formatted into it.
   */
  @Documented
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  @interface DefaultMessage
  {
    String value();
  }
}
