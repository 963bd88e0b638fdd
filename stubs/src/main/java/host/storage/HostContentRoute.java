// Stand-in for the host: the content route /repository/<name>/<path> (PUT, GET, DELETE).
package host.storage;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import host.ContentRoute;

@Named
@Singleton
@Path("/")
public class HostContentRoute
    implements ContentRoute
{
  private final HostRepositoryManager repositoryManager;

  private final HostRepositoryView view;

  @Inject
  public HostContentRoute(final HostRepositoryManager repositoryManager, final HostRepositoryView view) {
    this.repositoryManager = repositoryManager;
    this.view = view;
  }

  /**
   * Stores the body as the asset at the path: 201.
   */
  @PUT
  @Path("{repository}/{path: .+}")
  public Response put(
      @PathParam("repository") final String repositoryName,
      @PathParam("path") final String path,
      @HeaderParam(HttpHeaders.CONTENT_TYPE) final String contentType,
      final InputStream body) throws Exception
  {
    HostRepository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      return Response.status(Status.NOT_FOUND).build();
    }
    view.put(repository, path, body.readAllBytes(),
        contentType == null ? HostRepositoryView.DEFAULT_CONTENT_TYPE : contentType);
    return Response.status(Status.CREATED).build();
  }

  @GET
  @Path("{repository}/{path: .+}")
  public Response get(
      @PathParam("repository") final String repositoryName,
      @PathParam("path") final String path) throws Exception
  {
    HostRepository repository = repositoryManager.get(repositoryName);
    // Reads go straight to HostRepositoryView.get rather than through the repository's ViewFacet,
    // as Nexus's content servlet does, so no permission check or format handler applies to them.
    HostRepositoryView.Content content = repository == null ? null : view.get(repository, path);
    if (content == null) {
      return Response.status(Status.NOT_FOUND).build();
    }
    return Response.ok(content.bytes, content.contentType).build();
  }

  /**
   * Removes the asset and its blob: 204, or 404 when there is none.
   */
  @DELETE
  @Path("{repository}/{path: .+}")
  public Response delete(
      @PathParam("repository") final String repositoryName,
      @PathParam("path") final String path)
  {
    HostRepository repository = repositoryManager.get(repositoryName);
    boolean deleted = repository != null && view.delete(repository, path);
    return Response.status(deleted ? Status.NO_CONTENT : Status.NOT_FOUND).build();
  }
}
