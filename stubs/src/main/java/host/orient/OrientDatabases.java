// Stand-in for the host: opens the embedded Orient databases "config" and "component" under <work>/db.
package host.orient;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import host.HostConfig;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;

import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.STORAGE;

/**
 * Opens both databases (creating them when missing) and the host's asset and bucket classes; closes them on stop.
 */
@Named
@Singleton
@ManagedLifecycle(phase = STORAGE)
public class OrientDatabases
    extends StateGuardLifecycleSupport
{
  public static final String CONFIG = "config";

  public static final String COMPONENT = "component";

  /**
   * Orient's disk cache in MB unless set by the system property; its own default takes most of the heap.
   */
  private static final int DISK_CACHE_MB = 256;

  private final HostDatabaseInstance config;

  private final HostDatabaseInstance component;

  @Inject
  public OrientDatabases(final HostConfig hostConfig) {
    File directory = new File(hostConfig.getWorkDirectory(), "db");
    this.config = new HostDatabaseInstance(directory, CONFIG);
    this.component = new HostDatabaseInstance(directory, COMPONENT);
  }

  public HostDatabaseInstance getConfig() {
    return config;
  }

  public HostDatabaseInstance getComponent() {
    return component;
  }

  @Override
  protected void doStart() throws Exception {
    if (System.getProperty(OGlobalConfiguration.DISK_CACHE_SIZE.getKey()) == null) {
      OGlobalConfiguration.DISK_CACHE_SIZE.setValue(DISK_CACHE_MB);
    }
    config.open();
    component.open();
    try (ODatabaseDocumentTx db = component.connect()) {
      AssetDocuments.register(db);
    }
  }

  @Override
  protected void doStop() throws Exception {
    try {
      component.close();
    }
    finally {
      config.close();
    }
  }
}
