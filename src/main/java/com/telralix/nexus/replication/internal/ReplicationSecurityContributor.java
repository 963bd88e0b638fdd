/*
 * Builds the in-memory security contribution for replication. It adds CRUD application privileges
 * for the replication domain, then one role that grants those privileges plus two wildcard
 * repository privilege ids.
 */
package com.telralix.nexus.replication.internal;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.security.config.MemorySecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityContributor;
import org.sonatype.nexus.security.config.SecurityContributorSupport;
import org.sonatype.nexus.security.config.memory.MemoryCPrivilege;

/**
 * Security contributor for replication.
 */
@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationSecurityContributor extends SecurityContributorSupport implements SecurityContributor
{
  public static final String REPLICATION_DOMAIN = "replication";

  public static final String REPLICATION_ROLE_ID = "replication-role";

  public static final String REPLICATION_ROLE_NAME = "Replication role";

  public static final String REPLICATION_ROLE_DESCRIPTION = "Provides privileges required to administer replication connections";

  public static final String REPLICATION_PRIV_ID_PREFIX = "nx-replication";

  public static final String REPOSITORY_VIEW_ALL_PRIV_ID = "nx-repository-view-*-*-*";

  public static final String REPOSITORY_ADMIN_ALL_EDIT_PRIV_ID = "nx-repository-admin-*-*-edit";

  @Override
  public MemorySecurityConfiguration getContribution() {
    MemorySecurityConfiguration memorySecurityConfiguration = new MemorySecurityConfiguration();

    // The support method creates the privileges, with ids built from the prefix and the domain;
    // each one is added to this configuration.
    List<MemoryCPrivilege> privileges = createCrudApplicationPrivileges(REPLICATION_PRIV_ID_PREFIX, REPLICATION_DOMAIN);
    privileges.forEach(memorySecurityConfiguration::addPrivilege);

    // The role's grant list starts from the ids of the privileges just created.
    List<String> privilegeIds = privileges.stream().map(MemoryCPrivilege::getId).collect(Collectors.toList());
    // The two repository privileges are only referenced by id and are not added to this
    // configuration.
    privilegeIds.add(REPOSITORY_VIEW_ALL_PRIV_ID);
    privilegeIds.add(REPOSITORY_ADMIN_ALL_EDIT_PRIV_ID);

    // The list is turned into an array because createRole takes the privilege ids as varargs.
    memorySecurityConfiguration.addRole(createRole(
        REPLICATION_ROLE_ID, REPLICATION_ROLE_NAME, REPLICATION_ROLE_DESCRIPTION,
        privilegeIds.toArray(new String[]{})));

    return memorySecurityConfiguration;
  }
}
