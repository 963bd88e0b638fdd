// Stand-in for the host: content selector permission checks for single paths.
package org.sonatype.nexus.repository.selector;

public interface ContentAuthHelper
{
  /**
   * Whether the current user may read the path through one of its JEXL content selectors.
   */
  boolean checkPathPermissionsJexlOnly(String path, String format, String repositoryName);
}
