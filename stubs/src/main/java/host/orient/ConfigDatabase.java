// Stand-in for the host: the "config" Orient database, as injected by @Named("config").
package host.orient;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.orient.DatabaseInstance;

@Named(OrientDatabases.CONFIG)
@Singleton
public class ConfigDatabase
    implements Provider<DatabaseInstance>
{
  private final OrientDatabases databases;

  @Inject
  public ConfigDatabase(final OrientDatabases databases) {
    this.databases = databases;
  }

  @Override
  public DatabaseInstance get() {
    return databases.getConfig();
  }
}
