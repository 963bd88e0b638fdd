// Stand-in for the host: a request to a repository view.
package org.sonatype.nexus.repository.view;

public class Request
{
  private final String action;

  private final String path;

  public Request(final String action, final String path) {
    this.action = action;
    this.path = path;
  }

  /**
   * The HTTP method, e.g. "GET".
   */
  public String getAction() {
    return action;
  }

  public String getPath() {
    return path;
  }
}
