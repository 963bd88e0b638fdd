// Stand-in for the host: turns content selectors into a database filter.
package org.sonatype.nexus.selector;

import java.util.List;
import java.util.Map;

public interface SelectorFilterBuilder
{
  /**
   * A filter over the given path alias that matches what the selectors allow; its bind values are put
   * into filterParameters.
   */
  String buildFilter(String format, String pathAlias, List<SelectorConfiguration> selectors,
                     Map<String, Object> filterParameters);
}
