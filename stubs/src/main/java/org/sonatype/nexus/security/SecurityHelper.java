// Stand-in for the host: permission checks for the current subject.
package org.sonatype.nexus.security;

import org.apache.shiro.authz.Permission;

public interface SecurityHelper
{
  /**
   * True when the current subject holds at least one of the permissions.
   */
  boolean anyPermitted(Permission... permissions);
}
