// Stand-in for the host: the running host's version, from "host.version".
package host.services;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import host.HostConfig;
import org.sonatype.nexus.common.app.ApplicationVersion;

@Named
@Singleton
public class HostApplicationVersion
    implements ApplicationVersion
{
  static final String DEFAULT_VERSION = "3.77.0";

  private final String version;

  @Inject
  public HostApplicationVersion(final HostConfig config) {
    // Unless host.version is set, this stub reports a fixed version, unlike the host, which
    // reports its own build's version.
    this.version = config.get("host.version", DEFAULT_VERSION);
  }

  @Override
  public String getVersion() {
    return version;
  }
}
