// Stand-in for the host: storage metadata attached to an entity once it is stored.
package org.sonatype.nexus.common.entity;

public interface EntityMetadata
{
}
