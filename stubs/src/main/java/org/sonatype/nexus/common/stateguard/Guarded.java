// Stand-in for the host: a method may only run while its object is in one of the named states.
package org.sonatype.nexus.common.stateguard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Guarded
{
  /**
   * Names of the allowed states, e.g. {@link StateGuardLifecycleSupport.State#STARTED}.
   */
  String[] by();
}
