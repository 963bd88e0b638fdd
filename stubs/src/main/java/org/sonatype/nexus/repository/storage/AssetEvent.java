// Stand-in for the host: base of the Orient-mode asset events posted on the event bus.
package org.sonatype.nexus.repository.storage;

public abstract class AssetEvent
{
  private final String repositoryName;

  private final Asset asset;

  protected AssetEvent(final String repositoryName, final Asset asset) {
    this.repositoryName = repositoryName;
    this.asset = asset;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public Asset getAsset() {
    return asset;
  }
}
