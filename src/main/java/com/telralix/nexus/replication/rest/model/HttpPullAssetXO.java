package com.telralix.nexus.replication.rest.model;

import java.util.Date;

/**
 * Xo representation of an Asset
 */
public class HttpPullAssetXO
{
  // relative path of Asset
  private String path;

  // the last updated date of the Asset
  private Date lastUpdated;

  /**
   * Returned exactly as set; the class itself never checks or normalises it, so it may be null.
   */
  public String getPath()
  {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  /**
   * The Date object is shared with the caller, not copied, so changing it afterwards changes this
   * asset.
   */
  public Date getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(final Date lastUpdated) {
    this.lastUpdated = lastUpdated;
  }
}
