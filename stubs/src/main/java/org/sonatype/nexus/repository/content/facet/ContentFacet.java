// Stand-in for the host: the facet giving access to a repository's content.
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.repository.content.fluent.FluentAssets;

public interface ContentFacet
{
  FluentAssets assets();
}
