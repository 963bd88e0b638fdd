// Stand-in for the host: an upgrade runs only after the named model reaches the version.
package org.sonatype.nexus.common.upgrade;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DependsOn
{
  String model();

  String version();

  boolean checkpoint() default false;
}
