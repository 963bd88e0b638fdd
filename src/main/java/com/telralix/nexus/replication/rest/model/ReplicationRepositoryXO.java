/*
 * A plain bean for a repository's id, name and format. The no-argument constructor leaves all
 * three null to be filled by setters. The other constructor sets all three at once.
 */
package com.telralix.nexus.replication.rest.model;

/**
 * A hosted repository a replication connection can write to.
 */
public class ReplicationRepositoryXO
{
  private String id;

  private String name;

  private String format;

  public ReplicationRepositoryXO() {
  }

  public ReplicationRepositoryXO(final String id, final String name, final String format) {
    this.id = id;
    this.name = name;
    this.format = format;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(final String format) {
    this.format = format;
  }
}
