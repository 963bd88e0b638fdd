// Stand-in for the host: the "component" Orient database, as injected by @Named("component").
package host.orient;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.orient.DatabaseInstance;

@Named(OrientDatabases.COMPONENT)
@Singleton
public class ComponentDatabase
    implements Provider<DatabaseInstance>
{
  private final OrientDatabases databases;

  @Inject
  public ComponentDatabase(final OrientDatabases databases) {
    this.databases = databases;
  }

  @Override
  public DatabaseInstance get() {
    return databases.getComponent();
  }
}
