// Stand-in for the host: the host's directories, under the work directory set by "host.work".
package host.services;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import host.HostConfig;
import org.sonatype.nexus.common.app.ApplicationDirectories;

@Named
@Singleton
public class HostApplicationDirectories
    implements ApplicationDirectories
{
  private final File workDirectory;

  @Inject
  public HostApplicationDirectories(final HostConfig config) {
    this.workDirectory = config.getWorkDirectory();
  }

  @Override
  public File getWorkDirectory(final String path) {
    File directory = new File(workDirectory, path);
    if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
      throw new IllegalStateException("Cannot create directory " + directory);
    }
    return directory;
  }
}
