package com.telralix.nexus.replication.rest.model;

import java.util.Date;
import java.util.List;

/**
 * One batch of asset paths a source answers a pull with, and the cursor for the next fetch.
 */
public class HttpPullResponseXO
{
  /**
   * This is the cursor PullReplicationService stores as the next continuation token. When it is
   * null, the token is not advanced.
   */
  private Date addedToRepository;

  /**
   * Each entry is dispatched as a GET path on the proxy repository.
   */
  private List<String> assetPaths;

  public Date getAddedToRepository() {
    return addedToRepository;
  }

  public void setAddedToRepository(final Date addedToRepository) {
    this.addedToRepository = addedToRepository;
  }

  public List<String> getAssetPaths() {
    return assetPaths;
  }

  public void setAssetPaths(final List<String> assetPaths) {
    this.assetPaths = assetPaths;
  }
}
