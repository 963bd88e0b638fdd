// Stand-in for the host: a response from a repository view.
package org.sonatype.nexus.repository.view;

public class Response
{
  private final int status;

  public Response(final int status) {
    this.status = status;
  }

  /**
   * The HTTP status code.
   */
  public int getStatus() {
    return status;
  }

  @Override
  public String toString() {
    return "Response{status=" + status + '}';
  }
}
