/*
 * Checks that replication connection rows written by a schema with no use_trust_store field still
 * load and get that field. The first test creates the H2 table directly where the host keeps its
 * datastore. It then starts the host, reads the old row as false, saves it as true and reads the
 * column back over plain JDBC. The second test creates the class in the config database and starts
 * with the datastore disabled. It checks the value is false through the manager and in the REST
 * output.
 */
package com.telralix.nexus.replication;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.telralix.nexus.replication.db.model.ReplicationConnection;
import host.orient.HostDatabaseInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplicationUpgradeTest
{
  @TempDir
  Path work;

  @Test
  void datastoreWithoutUseTrustStoreIsUpgraded() throws Exception {
    // The H2 file sits at db/datastore under the work directory, which is where the started host
    // finds the old row.
    String url = "jdbc:h2:file:" + work.resolve("db").resolve("datastore").toAbsolutePath();
    try (Connection connection = DriverManager.getConnection(url, "sa", "");
         Statement statement = connection.createStatement())
    {
      // The column list leaves out use_trust_store. The update and SELECT later succeed only once
      // the host has added that column.
      statement.execute("CREATE TABLE replication_connection (id VARCHAR(200) NOT NULL PRIMARY KEY,"
          + " name VARCHAR(200) NOT NULL UNIQUE, source_repository_name VARCHAR(200), destination_instance_url VARCHAR,"
          + " destination_instance_username VARCHAR(200), destination_instance_password VARCHAR,"
          + " destination_repository_name VARCHAR(200), content_regexes VARCHAR,"
          + " include_existing_content BOOLEAN NOT NULL DEFAULT FALSE)");
      // Only name, id, repositories and URL are set. Username, password and regexes stay null, and
      // include_existing_content takes its FALSE default.
      statement.execute("INSERT INTO replication_connection (id, name, source_repository_name,"
          + " destination_instance_url, destination_repository_name) VALUES"
          + " ('id-old', 'old', 'raw-hosted', 'http://127.0.0.1:1/', 'raw-hosted')");
    }

    try (TestHost host = TestHost.start(work)) {
      ReplicationConnectionManager manager = host.lookup(ReplicationConnectionManager.class);
      ReplicationConnection old = manager.getByName("old").get();
      assertFalse(old.isUseTrustStore());
      // Writing true shows the added field can be stored, not merely reported as a default.
      old.setUseTrustStore(true);
      manager.update(old);
    }

    // Read back with plain JDBC after the host has closed, so the value comes from the file
    // itself.
    try (Connection connection = DriverManager.getConnection(url, "sa", "");
         ResultSet row = connection.createStatement().executeQuery(
             "SELECT use_trust_store FROM replication_connection WHERE name = 'old'"))
    {
      assertTrue(row.next());
      assertTrue(row.getBoolean(1));
    }
  }

  @Test
  void orientConfigWithoutUseTrustStoreIsUpgraded() throws Exception {
    // Opens the config database under the same db directory that the host started below will use.
    HostDatabaseInstance config = new HostDatabaseInstance(work.resolve("db").toFile(), "config");
    config.open();
    try (ODatabaseDocumentTx db = config.connect()) {
      // Only three properties are declared and none is use_trust_store. The other fields are saved
      // without schema entries.
      OClass type = db.getMetadata().getSchema().createClass("replication_connection");
      type.createProperty("id", OType.STRING);
      type.createProperty("name", OType.STRING);
      type.createProperty("include_existing_content", OType.BOOLEAN);
      db.newInstance("replication_connection").field("id", "id-old").field("name", "old")
          .field("source_repository_name", "raw-hosted").field("destination_instance_url", "http://127.0.0.1:1/")
          .field("destination_repository_name", "raw-hosted").field("include_existing_content", false)
          .save();
    }
    finally {
      config.close();
    }

    // With the datastore disabled, the host reads connections from this config database.
    try (TestHost host = TestHost.start(work, "nexus.datastore.enabled", "false")) {
      assertFalse(host.lookup(ReplicationConnectionManager.class).getByName("old").get().isUseTrustStore());
      // The REST listing must serialise the upgraded field explicitly as false.
      String listed = host.call("GET", ReplicationConnectionApiTest.CONNECTIONS, null).body();
      assertTrue(listed.contains("\"useTrustStore\":false"), listed);
    }
  }
}
