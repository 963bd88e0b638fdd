package com.telralix.nexus.replication.internal.pull;

/**
 * Thrown when the remote while attempting to pull from it failed
 */
public class SourceUnavailableException extends Exception
{
  /**
   * Always carries the cause so the underlying I/O or URI error is kept.
   */
  public SourceUnavailableException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
