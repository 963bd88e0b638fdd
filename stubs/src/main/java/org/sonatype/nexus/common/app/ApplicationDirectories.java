// Stand-in for the host: the host's directories.
package org.sonatype.nexus.common.app;

import java.io.File;

public interface ApplicationDirectories
{
  /**
   * Returns the named directory under the work directory, created if missing.
   */
  File getWorkDirectory(String path);
}
