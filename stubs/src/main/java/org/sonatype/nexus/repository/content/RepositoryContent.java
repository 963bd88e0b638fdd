// Stand-in for the host: content (component or asset) stored in a repository, with its attributes.
package org.sonatype.nexus.repository.content;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public interface RepositoryContent
{
  NestedAttributesMap attributes();
}
