// Stand-in for the host: permission checks; security is not enforced, so every check passes as for an admin user.
package host.services;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.authz.Permission;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.security.RepositoryPermissionChecker;
import org.sonatype.nexus.repository.selector.ContentAuthHelper;
import org.sonatype.nexus.security.SecurityHelper;

@Named
@Singleton
public class HostSecurity
    implements SecurityHelper, RepositoryPermissionChecker, ContentAuthHelper
{
  @Override
  public boolean anyPermitted(final Permission... permissions) {
    return true;
  }

  @Override
  public boolean userCanReadOrBrowse(final Repository repository) {
    return true;
  }

  @Override
  public boolean checkPathPermissionsJexlOnly(final String path, final String format, final String repositoryName) {
    return true;
  }
}
