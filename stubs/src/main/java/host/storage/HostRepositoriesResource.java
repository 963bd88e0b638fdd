// Stand-in for the host: host route to list, create, change and delete repositories at run time.
package host.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import com.fasterxml.jackson.annotation.JsonInclude;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;

/**
 * {@code /host/repositories}: GET lists, POST creates, PUT {@code /{name}} replaces the attributes when given (the
 * storage section stays unless given) and sets blobStoreName and remoteUrl when given, DELETE {@code /{name}} deletes.
 */
@Named
@Singleton
@Path("/host/repositories")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class HostRepositoriesResource
    implements Resource
{
  private final HostRepositoryManager repositoryManager;

  private final BlobStoreManager blobStoreManager;

  @Inject
  public HostRepositoriesResource(
      final HostRepositoryManager repositoryManager,
      final BlobStoreManager blobStoreManager)
  {
    this.repositoryManager = repositoryManager;
    this.blobStoreManager = blobStoreManager;
  }

  /**
   * A repository in and out: recipe, or format and type, on create.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class RepositoryXO
  {
    public String name;

    public String recipe;

    public String format;

    public String type;

    public String blobStoreName;

    public String remoteUrl;

    public Map<String, Map<String, Object>> attributes;

    static RepositoryXO of(final Repository repository) {
      RepositoryXO xo = new RepositoryXO();
      Configuration configuration = repository.getConfiguration();
      xo.name = repository.getName();
      xo.recipe = configuration.getRecipeName();
      xo.format = repository.getFormat().getValue();
      xo.type = repository.getType().getValue();
      xo.blobStoreName = (String) configuration.attributes("storage").get("blobStoreName");
      xo.attributes = configuration.copy().getAttributes();
      return xo;
    }
  }

  @GET
  public List<RepositoryXO> list() {
    List<RepositoryXO> list = new ArrayList<>();
    repositoryManager.browse().forEach(repository -> list.add(RepositoryXO.of(repository)));
    return list;
  }

  @POST
  public Response create(final RepositoryXO xo) throws Exception {
    String recipe = xo.recipe != null ? xo.recipe : xo.format + "-" + xo.type;
    String blobStoreName = xo.blobStoreName != null ? xo.blobStoreName : "default";
    checkBlobStore(blobStoreName);
    Configuration configuration;
    try {
      configuration = HostRepositoryManager.newConfiguration(xo.name, recipe, blobStoreName, xo.remoteUrl,
          xo.attributes);
    }
    catch (IllegalArgumentException e) {
      throw new WebApplicationMessageException(Status.BAD_REQUEST, e.getMessage());
    }
    if (repositoryManager.get(xo.name) != null) {
      throw new WebApplicationMessageException(Status.CONFLICT, "Repository " + xo.name + " exists");
    }
    return Response.status(Status.CREATED).entity(RepositoryXO.of(repositoryManager.create(configuration))).build();
  }

  @PUT
  @Path("{name}")
  public RepositoryXO update(@PathParam("name") final String name, final RepositoryXO xo) throws Exception {
    HostRepository repository = repositoryManager.get(name);
    if (repository == null) {
      throw new WebApplicationMessageException(Status.NOT_FOUND, "No repository " + name);
    }
    Configuration configuration = repository.getConfiguration().copy();
    Map<String, Map<String, Object>> attributes = configuration.getAttributes();
    if (xo.attributes != null) {
      attributes = new LinkedHashMap<>();
      attributes.put("storage", configuration.attributes("storage").getBackingMap());
      attributes.putAll(xo.attributes);
    }
    if (xo.blobStoreName != null) {
      checkBlobStore(xo.blobStoreName);
      attributes.computeIfAbsent("storage", key -> new LinkedHashMap<>()).put("blobStoreName", xo.blobStoreName);
    }
    if (xo.remoteUrl != null) {
      attributes.computeIfAbsent("proxy", key -> new LinkedHashMap<>()).put("remoteUrl", xo.remoteUrl);
    }
    configuration.setAttributes(attributes);
    return RepositoryXO.of(repositoryManager.update(configuration));
  }

  @DELETE
  @Path("{name}")
  public Response delete(@PathParam("name") final String name) throws Exception {
    return Response.status(repositoryManager.delete(name) == null ? Status.NOT_FOUND : Status.NO_CONTENT).build();
  }

  private void checkBlobStore(final String blobStoreName) {
    if (blobStoreManager.get(blobStoreName) == null) {
      throw new WebApplicationMessageException(Status.BAD_REQUEST, "No blob store " + blobStoreName);
    }
  }
}
