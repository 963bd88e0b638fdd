// Stand-in for the host: a repository of the host, with the facets of the storage mode in use.
package host.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;

public class HostRepository
    implements Repository
{
  private final Format format;

  private final Type type;

  private final Map<Class<?>, Object> facets = new LinkedHashMap<>();

  private volatile Configuration configuration;

  /**
   * @param configuration recipe "<format>-<type>", attributes "storage.blobStoreName" and, for a proxy,
   *                      "proxy.remoteUrl"
   */
  public HostRepository(final Configuration configuration) {
    String recipe = configuration.getRecipeName();
    int dash = recipe.lastIndexOf('-');
    this.format = new Format(recipe.substring(0, dash));
    this.type = new Type(recipe.substring(dash + 1));
    this.configuration = configuration;
  }

  @Override
  public String getName() {
    return configuration.getRepositoryName();
  }

  @Override
  public Format getFormat() {
    return format;
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  public void setConfiguration(final Configuration configuration) {
    this.configuration = configuration;
  }

  public String getBlobStoreName() {
    return (String) configuration.attributes("storage").get("blobStoreName");
  }

  /**
   * Adds a facet, reachable by the given type.
   */
  public <T> void attach(final Class<T> type, final T facet) {
    facets.put(type, facet);
  }

  @Override
  public <T> T facet(final Class<T> type) {
    // An absent facet throws IllegalStateException here, where Nexus's repository throws its
    // MissingFacetException.
    return optionalFacet(type).orElseThrow(() -> new IllegalStateException(
        "Repository " + getName() + " has no facet " + type.getSimpleName()));
  }

  @Override
  public <T> Optional<T> optionalFacet(final Class<T> type) {
    return Optional.ofNullable(type.cast(facets.get(type)));
  }

  @Override
  public String toString() {
    return getName();
  }
}
