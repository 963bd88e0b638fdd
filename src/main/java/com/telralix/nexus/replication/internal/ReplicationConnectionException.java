package com.telralix.nexus.replication.internal;

/**
 * Raised when a replication target answers with an error or cannot be reached; carries the HTTP status to report.
 */
public class ReplicationConnectionException
    extends RuntimeException
{
  /**
   * Holds the HTTP status to report to the caller, kept separate from the message text.
   */
  private final int status;

  public ReplicationConnectionException(final int status, final String message) {
    super(message);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
