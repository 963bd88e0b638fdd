// Stand-in for the host: content selectors; none are configured, and an admin user needs none.
package host.services;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.selector.SelectorConfiguration;
import org.sonatype.nexus.selector.SelectorFilterBuilder;
import org.sonatype.nexus.selector.SelectorManager;

@Named
@Singleton
public class HostSelectors
    implements SelectorManager, SelectorFilterBuilder
{
  @Override
  public List<SelectorConfiguration> browseActive(final List<String> repositoryNames, final List<String> formats) {
    return Collections.emptyList();
  }

  /**
   * No selectors restrict anything here: null, meaning no filter.
   */
  @Override
  @Nullable
  public String buildFilter(
      final String format,
      final String pathAlias,
      final List<SelectorConfiguration> selectors,
      final Map<String, Object> filterParameters)
  {
    return null;
  }
}
