// Stand-in for the host: identifier of a stored entity.
package org.sonatype.nexus.common.entity;

public interface EntityId
{
  String getValue();
}
