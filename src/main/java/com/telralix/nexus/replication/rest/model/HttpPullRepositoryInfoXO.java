/*
 * Mutable holder that describes a repository: its application version, whether it is hosted,
 * whether it is a group write member, its format name and whether replication is enabled. Each
 * value is set and read through plain accessors, and toString prints all five.
 */
package com.telralix.nexus.replication.rest.model;

/**
 * Xo to represent information about a repository
 */
public class HttpPullRepositoryInfoXO
{
  private String applicationVersion;

  private boolean isHostedRepository;

  private boolean isGroupWriteMember;

  private String repositoryFormat;

  private boolean replicationEnabled;

  public String getApplicationVersion()
  {
    return applicationVersion;
  }

  public void setApplicationVersion(final String applicationVersion)
  {
    this.applicationVersion = applicationVersion;
  }

  public boolean isHostedRepository()
  {
    return isHostedRepository;
  }

  public void setHostedRepository(final boolean hostedRepository)
  {
    this.isHostedRepository = hostedRepository;
  }

  public boolean isGroupWriteMember()
  {
    return isGroupWriteMember;
  }

  public void setGroupWriteMember(final boolean groupWriteMember)
  {
    this.isGroupWriteMember = groupWriteMember;
  }

  /**
   * The accessors are named FormatName while the field is repositoryFormat, so bean-style mapping
   * sees a property called formatName.
   */
  public String getFormatName()
  {
    return repositoryFormat;
  }

  public void setFormatName(final String repositoryFormat)
  {
    this.repositoryFormat = repositoryFormat;
  }

  /**
   * Uses a get prefix on a primitive boolean, unlike the is-prefixed accessors above, so the bean
   * property is named replicationEnabled.
   */
  public boolean getReplicationEnabled()
  {
    return replicationEnabled;
  }

  public void setReplicationEnabled(final boolean replicationEnabled)
  {
    this.replicationEnabled = replicationEnabled;
  }

  /**
   * Prints field names, so the format appears as repositoryFormat here even though its accessors
   * call it formatName.
   */
  @Override
  public String toString()
  {
    return "HttpPullRepositoryInfoXO{" +
        "applicationVersion='" + applicationVersion + '\'' +
        ", isHostedRepository=" + isHostedRepository +
        ", isGroupWriteMember=" + isGroupWriteMember +
        ", repositoryFormat='" + repositoryFormat + '\'' +
        ", replicationEnabled=" + replicationEnabled +
        '}';
  }
}
