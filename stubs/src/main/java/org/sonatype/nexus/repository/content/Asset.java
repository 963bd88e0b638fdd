// Stand-in for the host: an asset (a path in a repository) with its component and blob.
package org.sonatype.nexus.repository.content;

import java.util.Optional;

public interface Asset
    extends RepositoryContent
{
  String path();

  Optional<Component> component();

  Optional<AssetBlob> blob();
}
