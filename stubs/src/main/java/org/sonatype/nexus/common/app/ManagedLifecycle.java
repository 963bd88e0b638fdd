// Stand-in for the host: marks a bean the host starts in the given phase (and stops in reverse).
package org.sonatype.nexus.common.app;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagedLifecycle
{
  Phase phase();

  /**
   * Phases in start order.
   */
  enum Phase
  {
    STORAGE,
    SCHEMAS,
    UPGRADE,
    SERVICES,
    CAPABILITIES,
    TASKS
  }
}
