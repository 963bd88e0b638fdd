/*
 * Moves the replication_connection model from schema 1.0 to 1.1 by adding a boolean
 * use_trust_store property to the replication_connection class in the OrientDB config database.
 * When the upgrade framework calls apply(), it opens that database and class through
 * withDatabaseAndClass. It creates the property only if it is missing, then sets it to false on
 * every existing record.
 */
package com.telralix.nexus.replication.db.orient.upgrade;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.sql.OCommandSQL;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.upgrade.DependsOn;
import org.sonatype.nexus.common.upgrade.Upgrades;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.DatabaseUpgradeSupport;
import org.sonatype.nexus.orient.OClassNameBuilder;

@Named
@Singleton
@DependsOn(model = "config", version = "1.9", checkpoint = true)
@Upgrades(model = "replication_connection", from = "1.0", to = "1.1")
public class ReplicationDatabaseUpgrade_1_1
    extends DatabaseUpgradeSupport
{
  private static final String P_USE_TRUST_STORE = "use_trust_store";

  /**
   * Builds the OrientDB class name from the type name; apply() uses it to look up the class.
   */
  private static final String REPLICATION_CONNECTION = new OClassNameBuilder().type("replication_connection").build();

  private Provider<DatabaseInstance> configDatabaseInstance;

  @Inject
  public ReplicationDatabaseUpgrade_1_1(@Named("config")
                                        final Provider<DatabaseInstance> configDatabaseInstance) {
    // The provider is only stored here; the database is opened later, inside apply().
    this.configDatabaseInstance = Preconditions.checkNotNull(configDatabaseInstance);
  }

  @Override
  public void apply() throws Exception {
    withDatabaseAndClass(configDatabaseInstance, REPLICATION_CONNECTION, (db, table) -> {
      // The existence check makes a repeated run do nothing. Once the property exists, neither the
      // schema change nor the UPDATE runs again, so values set after the first run are not reset.
      if (!table.existsProperty(P_USE_TRUST_STORE)) {
        // Creating the property does not fill existing rows, so the UPDATE that follows gives
        // every current connection an explicit false.
        table.createProperty(P_USE_TRUST_STORE, OType.BOOLEAN);
        // default all existing replication connections to false
        db.command(new OCommandSQL("UPDATE replication_connection SET use_trust_store = false"))
            .execute();
      }
    });
  }
}
