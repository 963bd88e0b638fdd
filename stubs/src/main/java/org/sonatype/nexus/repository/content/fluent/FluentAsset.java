// Stand-in for the host: an asset reached through the fluent content API.
package org.sonatype.nexus.repository.content.fluent;

import org.sonatype.nexus.repository.content.Asset;

public interface FluentAsset
    extends Asset
{
}
