// Stand-in for the host: checks the current user's repository permissions.
package org.sonatype.nexus.repository.security;

import org.sonatype.nexus.repository.Repository;

public interface RepositoryPermissionChecker
{
  boolean userCanReadOrBrowse(Repository repository);
}
