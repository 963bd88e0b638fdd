// Stand-in for the host: the host's settings, read from the properties file an instance is started with.
package host;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public class HostConfig
{
  private final Properties properties;

  public HostConfig(final Properties properties) {
    this.properties = properties;
  }

  public Properties getProperties() {
    return properties;
  }

  public String get(final String key, final String defaultValue) {
    return properties.getProperty(key, defaultValue).trim();
  }

  public boolean getBoolean(final String key, final boolean defaultValue) {
    return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
  }

  /**
   * A comma-separated list; empty when the key is absent.
   */
  public List<String> getList(final String key) {
    return Arrays.stream(get(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty())
        .collect(Collectors.toList());
  }

  public File getWorkDirectory() {
    return new File(get("host.work", "work")).getAbsoluteFile();
  }

  public boolean isDatastoreMode() {
    return getBoolean("nexus.datastore.enabled", true);
  }
}
