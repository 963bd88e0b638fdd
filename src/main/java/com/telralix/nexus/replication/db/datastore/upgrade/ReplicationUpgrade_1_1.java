/*
 * Database migration step 1.1 adds a boolean use_trust_store column to replication_connection, and
 * does nothing when that table is missing.
 */
package com.telralix.nexus.replication.db.datastore.upgrade;

import java.sql.Connection;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;

@Named
@Singleton
public class ReplicationUpgrade_1_1
    extends ComponentSupport
    implements DatabaseMigrationStep
{

  private static String REPLICATION = "replication_connection";

  @Override
  public String version() {
    return "1.1";
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // A missing table only logs a warning, so the migration continues instead of failing.
    if (!tableExists(connection, REPLICATION)) {
      log.warn("Table replication_connection doesn't exist, upgrade step ReplicationUpgrade_1_1 will be skipped");
      return;
    }

    log.info("Adding use_trust_store column to replication_connection table");
    // IF NOT EXISTS makes a rerun harmless, and DEFAULT FALSE sets existing rows to false.
    runStatement(connection, "ALTER TABLE replication_connection ADD COLUMN IF NOT EXISTS use_trust_store BOOLEAN NOT NULL DEFAULT FALSE");
  }
}
