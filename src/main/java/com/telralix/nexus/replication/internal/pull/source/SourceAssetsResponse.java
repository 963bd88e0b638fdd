/*
 * Carries one fetch result: the assets found and the addedToRepository cursor the caller resumes
 * from. The no-argument constructor starts with an empty mutable list and a null cursor.
 */
package com.telralix.nexus.replication.internal.pull.source;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.sonatype.nexus.repository.content.AssetInfo;

public class SourceAssetsResponse {

  public SourceAssetsResponse() {
  }

  /**
   * Stores the list as given, without copying it; a null list makes getAssets return null.
   */
  public SourceAssetsResponse(final Date addedToRepository, final List<AssetInfo> assets) {
    this.addedToRepository = addedToRepository;
    this.assets = assets;
  }

  private Date addedToRepository;

  private List<AssetInfo> assets = new ArrayList<>();

  public Date getAddedToRepository() {
    return addedToRepository;
  }

  public void setAddedToRepository(final Date addedToRepository) {
    this.addedToRepository = addedToRepository;
  }

  public List<AssetInfo> getAssets() {
    return assets;
  }

  public void setAssets(final List<AssetInfo> assets) {
    this.assets = assets;
  }
}
