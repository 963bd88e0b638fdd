// Stand-in for the host: one validation error as sent to REST clients.
package org.sonatype.nexus.rest;

public class ValidationErrorXO
{
  /**
   * Id used for errors that are not tied to one field.
   */
  public static final String GENERIC = "*";

  private final String id;

  private final String message;

  public ValidationErrorXO(final String id, final String message) {
    this.id = id;
    this.message = message;
  }

  public String getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }
}
