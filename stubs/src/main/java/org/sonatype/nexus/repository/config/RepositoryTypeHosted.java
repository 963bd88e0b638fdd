// Stand-in for the host: marks a field naming a repository that must be hosted (not enforced here).
package org.sonatype.nexus.repository.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface RepositoryTypeHosted
{
  Class<?>[] groups() default {};
}
