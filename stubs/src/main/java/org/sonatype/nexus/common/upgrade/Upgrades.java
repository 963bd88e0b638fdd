// Stand-in for the host: an upgrade moves the named model from one version to the next.
package org.sonatype.nexus.common.upgrade;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Upgrades
{
  String model();

  String from();

  String to();
}
