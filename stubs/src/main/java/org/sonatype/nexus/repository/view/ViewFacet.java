// Stand-in for the host: serves requests through a repository, as its HTTP route does.
package org.sonatype.nexus.repository.view;

public interface ViewFacet
{
  /**
   * Handles the request as the repository's route would; a proxy fetches and stores what it does not hold yet.
   */
  Response dispatch(Request request) throws Exception;
}
