// Stand-in for the host: the config data store, MyBatis over an H2 file database in <work>/db.
package host.datastore;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import host.HostConfig;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

import static com.google.common.base.Preconditions.checkState;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.STORAGE;

/**
 * A DAO is registered the first time a session asks for it: its XML mapper (same package path as the DAO) is loaded
 * and its {@code createSchema} statement runs. DAOs are first reached after the UPGRADE phase, so on an existing
 * store the migrations have already brought the tables up to date.
 */
@Named
@Singleton
@ManagedLifecycle(phase = STORAGE)
public class DatastoreSessionSupplier
    extends StateGuardLifecycleSupport
    implements DataSessionSupplier
{
  private final File databaseFile;

  private PooledDataSource dataSource;

  private SqlSessionFactory sessionFactory;

  @Inject
  public DatastoreSessionSupplier(final HostConfig config) {
    this.databaseFile = new File(new File(config.getWorkDirectory(), "db"), "datastore");
  }

  @Override
  protected void doStart() {
    databaseFile.getParentFile().mkdirs();
    dataSource = new PooledDataSource("org.h2.Driver",
        "jdbc:h2:file:" + databaseFile.getAbsolutePath() + ";DB_CLOSE_ON_EXIT=FALSE", "sa", "");
    Configuration configuration = new DaoConfiguration();
    configuration.setEnvironment(new Environment("datastore", new JdbcTransactionFactory(), dataSource));
    configuration.getTypeHandlerRegistry().register(List.class, new JsonListTypeHandler());
    sessionFactory = new SqlSessionFactoryBuilder().build(configuration);
    log.info("Data store {}", databaseFile);
  }

  @Override
  protected void doStop() {
    dataSource.forceCloseAll();
  }

  @Override
  public SqlSession openSession() {
    checkState(sessionFactory != null, "Data store not started");
    return sessionFactory.openSession();
  }

  /**
   * A plain JDBC connection on the store (auto-commit on); the caller closes it.
   */
  public Connection openConnection() throws SQLException {
    checkState(dataSource != null, "Data store not started");
    Connection connection = dataSource.getConnection();
    connection.setAutoCommit(true);
    return connection;
  }

  private class DaoConfiguration
      extends Configuration
  {
    @Override
    public <T> T getMapper(final Class<T> type, final SqlSession sqlSession) {
      register(type);
      return super.getMapper(type, sqlSession);
    }

    private synchronized void register(final Class<?> type) {
      if (hasMapper(type)) {
        return;
      }
      addMapper(type);
      String createSchema = type.getName() + ".createSchema";
      if (hasStatement(createSchema)) {
        try (SqlSession session = sessionFactory.openSession()) {
          session.update(createSchema);
          session.commit();
        }
      }
      log.info("Registered {}", type.getSimpleName());
    }
  }
}
