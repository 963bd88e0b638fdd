/*
 * Carries the outcome of pulling one path from a repository: either the response received or the
 * exception raised, together with the repository and path, so a caller can tell which asset each
 * result belongs to. Each constructor sets one of the two and leaves the other null, and the
 * getters wrap both in Optional.
 */
package com.telralix.nexus.replication.internal.pull;

import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Response;

/**
 * Simple object to report either a response (containing a status code, headers),
 * or an exception, or containing a successful transfer
 */
public class PullResponse
{
  /**
   * Null when the exception constructor was used.
   */
  @Nullable
  private final Response response;

  /**
   * Null when the response constructor was used.
   */
  @Nullable
  private final Exception exception;

  private final Repository repository;

  private final String path;

  public PullResponse(final Response response, final Repository repository, final String path) {
    this.response = response;
    this.exception = null;
    this.repository = repository;
    this.path = path;
  }

  public PullResponse(final Exception exception, final Repository repository, final String path) {
    this.exception = exception;
    this.response = null;
    this.repository = repository;
    this.path = path;
  }

  public Optional<Response> getResponse() {
    return Optional.ofNullable(response);
  }

  public Optional<Exception> getException() {
    return Optional.ofNullable(exception);
  }

  public Repository getRepository() {
    return repository;
  }

  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    return "PullResponse{" +
        "response=" + response +
        ", repository=" + repository +
        ", path='" + path + '\'' +
        '}';
  }
}
