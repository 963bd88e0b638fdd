/*
 * Holds one replication connection in plain mutable fields. Each getter returns exactly what the
 * matching setter stored, with no validation, trimming or conversion. No field has an initializer,
 * so a new instance has null strings, a null list and false flags until its setters are called.
 */
package com.telralix.nexus.replication.db.model;

import java.util.List;

/**
 * Details of the establishment of a connection to a remote Nexus instance.
 */
public class ReplicationConnectionImpl implements ReplicationConnection {
  /**
   * No id is generated or format-checked here; it stays null until setId is called, and any string
   * is accepted.
   */
  private String id;

  private String name;

  private String sourceRepositoryName;

  private String destinationInstanceUrl;

  private String destinationInstanceUsername;

  private String destinationInstancePassword;

  /**
   * Distinct from sourceRepositoryName, so a connection can copy into a repository with a
   * different name on the destination instance.
   */
  private String destinationRepositoryName;

  /**
   * Stored by reference: setContentRegexes keeps the caller's list object, and getContentRegexes
   * returns that same object. A change made through either reference is seen by the other.
   */
  private List<String> contentRegexes;

  /**
   * Primitive false by default, so a connection built without calling setIncludeExistingContent
   * reports false.
   */
  private boolean includeExistingContent;

  /**
   * Also false by default; the database upgrade that adds this property writes false to rows that
   * existed before it.
   */
  private boolean useTrustStore;

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(final String id) {
    this.id = id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public String getSourceRepositoryName() {
    return sourceRepositoryName;
  }

  @Override
  public void setSourceRepositoryName(final String sourceRepositoryName) {
    this.sourceRepositoryName = sourceRepositoryName;
  }

  @Override
  public String getDestinationInstanceUrl() {
    return destinationInstanceUrl;
  }

  @Override
  public void setDestinationInstanceUrl(final String destinationInstanceUrl) {
    this.destinationInstanceUrl = destinationInstanceUrl;
  }

  @Override
  public String getDestinationInstanceUsername() {
    return destinationInstanceUsername;
  }

  @Override
  public void setDestinationInstanceUsername(
      final String destinationInstanceUsername) {
    this.destinationInstanceUsername = destinationInstanceUsername;
  }

  @Override
  public String getDestinationInstancePassword() {
    return destinationInstancePassword;
  }

  @Override
  public void setDestinationInstancePassword(
      final String destinationInstancePassword) {
    this.destinationInstancePassword = destinationInstancePassword;
  }

  @Override
  public String getDestinationRepositoryName() {
    return destinationRepositoryName;
  }

  @Override
  public void setDestinationRepositoryName(
      final String destinationRepositoryName) {
    this.destinationRepositoryName = destinationRepositoryName;
  }

  @Override
  public List<String> getContentRegexes() {
    return contentRegexes;
  }

  @Override
  public void setContentRegexes(final List<String> contentRegexes) {
    this.contentRegexes = contentRegexes;
  }

  @Override
  public boolean isIncludeExistingContent() {
    return includeExistingContent;
  }

  @Override
  public void setIncludeExistingContent(final boolean includeExistingContent) {
    this.includeExistingContent = includeExistingContent;
  }

  @Override
  public boolean isUseTrustStore() {
    return useTrustStore;
  }

  @Override
  public void setUseTrustStore(final boolean useTrustStore) {
    this.useTrustStore = useTrustStore;
  }
}
