// Stand-in for the host: host route to enable and disable capabilities at run time.
package host.capability;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
@Path("/host/capabilities")
@Produces(MediaType.APPLICATION_JSON)
public class CapabilityRoute
    implements Resource
{
  private static final Logger log = LoggerFactory.getLogger(CapabilityRoute.class);

  private final HostCapabilityRegistry registry;

  @Inject
  public CapabilityRoute(final HostCapabilityRegistry registry) {
    this.registry = checkNotNull(registry);
  }

  /**
   * Enables (creating it when absent) and activates the capability; 204, 404 when its type is not bound.
   */
  @POST
  @Path("{type}/enable")
  public void enable(@PathParam("type") final String type) {
    log.info("Host route: enable capability {}", type);
    try {
      registry.enable(known(type));
    }
    catch (IllegalArgumentException e) {
      throw new WebApplicationMessageException(Status.NOT_FOUND, e.getMessage());
    }
  }

  /**
   * Disables and passivates the capability; 204.
   */
  @POST
  @Path("{type}/disable")
  public void disable(@PathParam("type") final String type) {
    log.info("Host route: disable capability {}", type);
    registry.disable(known(type));
  }

  private static String known(final String type) {
    if (!HostCapabilityRegistry.TYPES.contains(type)) {
      throw new WebApplicationMessageException(Status.NOT_FOUND, "Unknown capability type " + type);
    }
    return type;
  }
}
