// Stand-in for the host: permission to act on the content of one repository.
package org.sonatype.nexus.repository.security;

import org.apache.shiro.authz.permission.WildcardPermission;

public class RepositoryViewPermission
    extends WildcardPermission
{
  public RepositoryViewPermission(final String format, final String name, final String action) {
    super(String.join(":", "nexus", "repository-view", format, name, action));
  }
}
