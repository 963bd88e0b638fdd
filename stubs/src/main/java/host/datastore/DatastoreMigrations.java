// Stand-in for the host: runs the bound data store migration steps at start, in version order, over plain JDBC.
package host.datastore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.UPGRADE;

/**
 * Each applied version is recorded in the host table {@code host_migration}; a step runs when its version is above
 * the highest recorded one. This happens before any DAO is registered, so on a fresh store a step finds no table to
 * change and the DAO's {@code createSchema} then creates the current one.
 */
@Named
@Singleton
@ManagedLifecycle(phase = UPGRADE)
public class DatastoreMigrations
    extends StateGuardLifecycleSupport
{
  private static final Comparator<String> VERSION_ORDER = (a, b) -> {
    String[] x = a.split("\\.");
    String[] y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
      if (c != 0) {
        return c;
      }
    }
    return 0;
  };

  private final DatastoreSessionSupplier dataStore;

  private final List<DatabaseMigrationStep> steps;

  @Inject
  public DatastoreMigrations(final DatastoreSessionSupplier dataStore, final List<DatabaseMigrationStep> steps) {
    this.dataStore = checkNotNull(dataStore);
    this.steps = checkNotNull(steps);
  }

  @Override
  protected void doStart() throws Exception {
    List<DatabaseMigrationStep> pending = new ArrayList<>(steps);
    pending.sort(Comparator.comparing(DatabaseMigrationStep::version, VERSION_ORDER));
    try (Connection connection = dataStore.openConnection()) {
      connection.setAutoCommit(false);
      String current = currentVersion(connection);
      for (DatabaseMigrationStep step : pending) {
        if (current != null && VERSION_ORDER.compare(step.version(), current) <= 0) {
          continue;
        }
        log.info("Migrating data store to {} ({})", step.version(), step.getClass().getSimpleName());
        try {
          step.migrate(connection);
          try (PreparedStatement insert = connection.prepareStatement(
              "INSERT INTO host_migration (version, applied) VALUES (?, CURRENT_TIMESTAMP)")) {
            insert.setString(1, step.version());
            insert.executeUpdate();
          }
          connection.commit();
        }
        catch (Exception e) {
          connection.rollback();
          throw e;
        }
      }
    }
  }

  private String currentVersion(final Connection connection) throws Exception {
    try (Statement statement = connection.createStatement()) {
      statement.execute(
          "CREATE TABLE IF NOT EXISTS host_migration (version VARCHAR(32) PRIMARY KEY, applied TIMESTAMP)");
      String current = null;
      try (ResultSet versions = statement.executeQuery("SELECT version FROM host_migration")) {
        while (versions.next()) {
          String version = versions.getString(1);
          if (current == null || VERSION_ORDER.compare(version, current) > 0) {
            current = version;
          }
        }
      }
      connection.commit();
      return current;
    }
  }
}
