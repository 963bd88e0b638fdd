// Stand-in for the host: identity of this host node.
package org.sonatype.nexus.common.node;

public interface NodeAccess
{
  String getId();
}
