// Stand-in for the host: marks a type or package as present only while the named flag is on.
package org.sonatype.nexus.common.app;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.PACKAGE})
public @interface FeatureFlag
{
  /**
   * Name of the host property holding the flag.
   */
  String name();

  boolean enabledByDefault() default false;
}
