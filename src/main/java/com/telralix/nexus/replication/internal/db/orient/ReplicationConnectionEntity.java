/*
 * Holds one replication connection's settings as plain mutable fields behind the
 * ReplicationConnection interface, with AbstractEntity as its base. Each getter returns exactly
 * what the matching setter last stored, with nothing validated or derived. An unset field reads as
 * null, or as false for the two flags.
 */
package com.telralix.nexus.replication.internal.db.orient;

import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.util.List;

import org.sonatype.nexus.common.entity.AbstractEntity;

class ReplicationConnectionEntity extends AbstractEntity
implements ReplicationConnection
{

  /**
   * getId and setId read and write only this field, not anything held by AbstractEntity.
   */
  private String id;

  private String name;

  /**
   * The backfill code compares this name by exact String.equals against repository names when it
   * picks connections, so case and spacing must match.
   */
  private String sourceRepositoryName;

  private String destinationInstanceUrl;

  private String destinationInstanceUsername;

  /**
   * Stored and returned as given; this class applies no encoding or transformation to it.
   */
  private String destinationInstancePassword;

  private String destinationRepositoryName;

  /**
   * The setter keeps the caller's list reference, so later changes to that list show through
   * getContentRegexes, and a null list stays null.
   */
  private List<String> contentRegexes;

  /**
   * Primitive flags, so a fresh entity reports false for both until they are set.
   */
  private boolean includeExistingContent;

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
  public void setDestinationInstanceUsername(final String destinationInstanceUsername) {
    this.destinationInstanceUsername = destinationInstanceUsername;
  }

  @Override
  public String getDestinationInstancePassword() {
    return destinationInstancePassword;
  }

  @Override
  public void setDestinationInstancePassword(final String destinationInstancePassword) {
    this.destinationInstancePassword = destinationInstancePassword;
  }

  @Override
  public String getDestinationRepositoryName() {
    return destinationRepositoryName;
  }

  @Override
  public void setDestinationRepositoryName(final String destinationRepositoryName) {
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
