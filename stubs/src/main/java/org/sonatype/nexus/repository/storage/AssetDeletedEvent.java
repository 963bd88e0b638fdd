// Stand-in for the host: posted after an asset was deleted (Orient mode).
package org.sonatype.nexus.repository.storage;

public class AssetDeletedEvent
    extends AssetEvent
{
  public AssetDeletedEvent(final String repositoryName, final Asset asset) {
    super(repositoryName, asset);
  }
}
