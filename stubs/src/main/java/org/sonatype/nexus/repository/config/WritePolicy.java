// Stand-in for the host: what writes a hosted repository accepts.
package org.sonatype.nexus.repository.config;

public enum WritePolicy
{
  ALLOW,
  ALLOW_ONCE,
  DENY,
  REPLICATION_ONLY
}
