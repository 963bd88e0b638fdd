/*
 * Declares the property contract for a replication connection: an id and name, the source
 * repository, the destination instance URL with its username and password, the destination
 * repository, a list of content regular expressions, and two boolean flags. Every getter has a
 * matching setter, so implementations must be mutable.
 */
package com.telralix.nexus.replication.db.model;

import java.util.List;

/**
 * Interface for a replication connection, implemented by {@link ReplicationConnectionImpl}.
 */
public interface ReplicationConnection {
  String getId();

  void setId(String id);

  String getName();

  void setName(String name);

  String getSourceRepositoryName();

  void setSourceRepositoryName(String sourceRepositoryName);

  String getDestinationInstanceUrl();

  void setDestinationInstanceUrl(String destinationInstanceUrl);

  String getDestinationInstanceUsername();

  void setDestinationInstanceUsername(String destinationInstanceUsername);

  String getDestinationInstancePassword();

  void setDestinationInstancePassword(String destinationInstancePassword);

  String getDestinationRepositoryName();

  void setDestinationRepositoryName(String destinationRepositoryName);

  List<String> getContentRegexes();

  void setContentRegexes(List<String> contentRegexes);

  /**
   * The boolean properties use primitive types, so there is no unset state: callers always read
   * true or false.
   */
  boolean isIncludeExistingContent();

  void setIncludeExistingContent(boolean includeExistingContent);

  boolean isUseTrustStore();

  void setUseTrustStore(boolean useTrustStore);
}
