// Stand-in for the host: the running host's version.
package org.sonatype.nexus.common.app;

public interface ApplicationVersion
{
  String getVersion();
}
