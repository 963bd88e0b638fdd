// Stand-in for the host: validation failure carrying a list of field errors (served as 400).
package org.sonatype.nexus.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ValidationErrorsException
    extends RuntimeException
{
  private final List<ValidationErrorXO> errors = new ArrayList<>();

  public ValidationErrorsException() {
    super();
  }

  public ValidationErrorsException(final String id, final String message) {
    withError(id, message);
  }

  public ValidationErrorsException withError(final String message) {
    return withError(ValidationErrorXO.GENERIC, message);
  }

  public ValidationErrorsException withError(final String id, final String message) {
    errors.add(new ValidationErrorXO(id, message));
    return this;
  }

  public List<ValidationErrorXO> getErrors() {
    return Collections.unmodifiableList(errors);
  }

  @Override
  public String getMessage() {
    return errors.stream().map(e -> e.getId() + ": " + e.getMessage()).collect(Collectors.joining(", "));
  }
}
