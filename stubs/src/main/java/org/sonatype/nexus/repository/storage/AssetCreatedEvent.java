// Stand-in for the host: posted after an asset was created (Orient mode).
package org.sonatype.nexus.repository.storage;

public class AssetCreatedEvent
    extends AssetEvent
{
  public AssetCreatedEvent(final String repositoryName, final Asset asset) {
    super(repositoryName, asset);
  }
}
