/*
 * Holds the settings needed to test a connection to a destination instance: a name, the
 * destination URL as a URI, optional credentials, whether the truststore is used, and a repository
 * format. It is built either empty and then filled by setters, or in one step with the
 * six-argument constructor. No value is checked anywhere in the class.
 */
package com.telralix.nexus.replication.rest.model;

import java.net.URI;

public class ReplicationTestRequest
{
  private String name;

  /**
   * Typed as URI, unlike the String URL in ReplicationConnectionXO, so callers must parse the text
   * into a URI before setting it.
   */
  private URI destinationInstanceUrl;

  private String destinationInstanceUsername;

  private String destinationInstancePassword;

  /**
   * Defaults to false when the no-argument constructor is used and the value is not set.
   */
  private boolean useTrustStore;

  /**
   * A plain string; nothing here limits it to known format names.
   */
  private String repositoryFormat;

  public ReplicationTestRequest() {
  }

  /**
   * Each parameter is assigned straight to its field. The username and password are adjacent
   * String parameters, so passing them swapped would compile without error.
   */
  public ReplicationTestRequest(final String name,
                                final URI destinationInstanceUrl,
                                final String destinationInstanceUsername,
                                final String destinationInstancePassword,
                                final boolean useTrustStore,
                                final String repositoryFormat) {
    this.name = name;
    this.destinationInstanceUrl = destinationInstanceUrl;
    this.destinationInstanceUsername = destinationInstanceUsername;
    this.destinationInstancePassword = destinationInstancePassword;
    this.useTrustStore = useTrustStore;
    this.repositoryFormat = repositoryFormat;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public URI getDestinationInstanceUrl() {
    return destinationInstanceUrl;
  }

  public void setDestinationInstanceUrl(final URI destinationInstanceUrl) {
    this.destinationInstanceUrl = destinationInstanceUrl;
  }

  public String getDestinationInstanceUsername() {
    return destinationInstanceUsername;
  }

  public void setDestinationInstanceUsername(final String destinationInstanceUsername) {
    this.destinationInstanceUsername = destinationInstanceUsername;
  }

  public String getDestinationInstancePassword() {
    return destinationInstancePassword;
  }

  public void setDestinationInstancePassword(final String destinationInstancePassword) {
    this.destinationInstancePassword = destinationInstancePassword;
  }

  public boolean isUseTrustStore() {
    return useTrustStore;
  }

  public void setUseTrustStore(final boolean useTrustStore) {
    this.useTrustStore = useTrustStore;
  }

  public String getRepositoryFormat() {
    return repositoryFormat;
  }

  public void setRepositoryFormat(final String repositoryFormat) {
    this.repositoryFormat = repositoryFormat;
  }
}
