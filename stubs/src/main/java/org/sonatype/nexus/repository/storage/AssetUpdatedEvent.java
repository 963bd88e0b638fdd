// Stand-in for the host: posted after an asset was updated (Orient mode).
package org.sonatype.nexus.repository.storage;

public class AssetUpdatedEvent
    extends AssetEvent
{
  public AssetUpdatedEvent(final String repositoryName, final Asset asset) {
    super(repositoryName, asset);
  }
}
