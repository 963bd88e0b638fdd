// Stand-in for the host: the content selector service.
package org.sonatype.nexus.selector;

import java.util.List;

public interface SelectorManager
{
  /**
   * The selectors that grant the current user access to the given repositories and formats.
   */
  List<SelectorConfiguration> browseActive(List<String> repositoryNames, List<String> formats);
}
