// Stand-in for the host: host route to list tasks, and to create a task by type id and properties and run it once now.
package host.tasks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.scheduling.TaskConfiguration;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
@Path("/host/tasks")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class TaskRoute
    implements Resource
{
  private static final Logger log = LoggerFactory.getLogger(TaskRoute.class);

  private final HostTaskScheduler scheduler;

  @Inject
  public TaskRoute(final HostTaskScheduler scheduler) {
    this.scheduler = checkNotNull(scheduler);
  }

  /**
   * The scheduled tasks, then the recently finished one-shot tasks.
   */
  @GET
  public List<Map<String, Object>> list() {
    return scheduler.allTasks().stream().map(HostTaskScheduler.HostTask::toMap).collect(Collectors.toList());
  }

  /**
   * Body {@code {"typeId": ..., "properties": {...}}}: creates the task and runs it once now. With
   * {@code ?wait=true} answers when the run has finished (at most 10 minutes), otherwise at once.
   */
  @POST
  public Map<String, Object> create(final Map<String, Object> body, @QueryParam("wait") final boolean wait)
      throws Exception
  {
    Object typeId = body == null ? null : body.get("typeId");
    if (typeId == null) {
      throw new WebApplicationMessageException(Status.BAD_REQUEST, "Missing typeId");
    }
    TaskConfiguration configuration;
    try {
      configuration = scheduler.createTaskConfigurationInstance(typeId.toString());
    }
    catch (IllegalArgumentException e) {
      throw new WebApplicationMessageException(Status.BAD_REQUEST, e.getMessage());
    }
    Object properties = body.get("properties");
    if (properties instanceof Map) {
      ((Map<?, ?>) properties).forEach((key, value) ->
          configuration.setString(key.toString(), value == null ? null : value.toString()));
    }
    log.info("Host route: run task [{}] now with {}", typeId, configuration);
    HostTaskScheduler.HostTask task = (HostTaskScheduler.HostTask) scheduler.scheduleTask(configuration,
        scheduler.getScheduleFactory().now());
    if (wait) {
      try {
        task.done().get(10, TimeUnit.MINUTES);
      }
      catch (TimeoutException e) {
        log.warn("Task {} still running after 10 minutes", task.getId());
      }
    }
    return task.toMap();
  }
}
