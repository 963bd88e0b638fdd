// Stand-in for the host: a subject holding every permission and role, used to run background work.
package org.sonatype.nexus.security.subject;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;

public class FakeAlmightySubject
    extends DelegatingSubject
{
  public static final String TASK_USERID = "system-task";

  /**
   * The subject that scheduled and background work runs as.
   */
  public static final Subject TASK_SUBJECT = new FakeAlmightySubject(TASK_USERID);

  public FakeAlmightySubject(final String userId) {
    super(new SimplePrincipalCollection(userId, FakeAlmightySubject.class.getSimpleName()), true, null, null, false,
        new DefaultSecurityManager());
  }

  @Override
  public boolean isPermitted(final String permission) {
    return true;
  }

  @Override
  public boolean isPermitted(final Permission permission) {
    return true;
  }

  @Override
  public boolean[] isPermitted(final String... permissions) {
    return all(permissions.length);
  }

  @Override
  public boolean[] isPermitted(final List<Permission> permissions) {
    return all(permissions.size());
  }

  @Override
  public boolean isPermittedAll(final String... permissions) {
    return true;
  }

  @Override
  public boolean isPermittedAll(final Collection<Permission> permissions) {
    return true;
  }

  @Override
  public void checkPermission(final String permission) {
    // always permitted
  }

  @Override
  public void checkPermission(final Permission permission) {
    // always permitted
  }

  @Override
  public void checkPermissions(final String... permissions) {
    // always permitted
  }

  @Override
  public void checkPermissions(final Collection<Permission> permissions) {
    // always permitted
  }

  @Override
  public boolean hasRole(final String role) {
    return true;
  }

  @Override
  public boolean[] hasRoles(final List<String> roles) {
    return all(roles.size());
  }

  @Override
  public boolean hasAllRoles(final Collection<String> roles) {
    return true;
  }

  @Override
  public void checkRole(final String role) {
    // always held
  }

  @Override
  public void checkRoles(final String... roles) {
    // always held
  }

  @Override
  public void checkRoles(final Collection<String> roles) {
    // always held
  }

  private static boolean[] all(final int size) {
    boolean[] result = new boolean[size];
    Arrays.fill(result, true);
    return result;
  }
}
