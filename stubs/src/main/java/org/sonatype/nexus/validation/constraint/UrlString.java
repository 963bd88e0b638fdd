// Stand-in for the host: constraint that a string is an absolute URL (null passes).
package org.sonatype.nexus.validation.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URI;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Constraint(validatedBy = UrlString.Validator.class)
public @interface UrlString
{
  String message() default "Invalid URL";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  class Validator
      implements ConstraintValidator<UrlString, String>
  {
    @Override
    public boolean isValid(final String value, final ConstraintValidatorContext context) {
      if (value == null) {
        return true;
      }
      try {
        URI uri = new URI(value);
        return uri.isAbsolute() && uri.toURL() != null;
      }
      catch (Exception e) {
        return false;
      }
    }
  }
}
