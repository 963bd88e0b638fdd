// Stand-in for the host: contributes privileges and roles to the host's security configuration.
package org.sonatype.nexus.security.config;

public interface SecurityContributor
{
  MemorySecurityConfiguration getContribution();
}
