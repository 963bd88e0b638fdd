// Stand-in for the host: a component that groups assets in a repository.
package org.sonatype.nexus.repository.content;

public interface Component
    extends RepositoryContent
{
}
