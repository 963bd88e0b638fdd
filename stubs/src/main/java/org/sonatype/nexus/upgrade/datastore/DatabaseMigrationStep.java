// Stand-in for the host: one versioned schema change of the data store, run over plain JDBC.
package org.sonatype.nexus.upgrade.datastore;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public interface DatabaseMigrationStep
{
  /**
   * The schema version this step brings the data store to, e.g. "1.1".
   */
  String version();

  void migrate(Connection connection) throws Exception;

  /**
   * Whether the table exists, matching its name as given, in upper case or in lower case.
   */
  default boolean tableExists(final Connection connection, final String tableName) throws SQLException {
    for (String name : new String[]{tableName, tableName.toUpperCase(), tableName.toLowerCase()}) {
      try (ResultSet tables = connection.getMetaData().getTables(null, null, name, new String[]{"TABLE"})) {
        if (tables.next()) {
          return true;
        }
      }
    }
    return false;
  }

  default void runStatement(final Connection connection, final String sql) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }
}
