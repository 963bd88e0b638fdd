// Stand-in for the host: the task scheduler, running the bound task types in memory, once now or by cron expression.
package host.tasks;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.google.inject.Injector;
import org.quartz.CronExpression;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptor;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskInterruptedException;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskState;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.sonatype.nexus.scheduling.schedule.Cron;
import org.sonatype.nexus.scheduling.schedule.Now;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.sonatype.nexus.scheduling.schedule.ScheduleFactory;
import org.sonatype.nexus.security.subject.FakeAlmightySubject;
import org.sonatype.nexus.thread.NexusExecutorService;
import org.sonatype.nexus.thread.NexusThreadFactory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Tasks live in memory. A task scheduled before the scheduler starts runs once it has started. Each run makes a new
 * task instance through the injector, configures it and calls it as the system task subject. A task scheduled
 * {@link Now} runs once and then leaves the task list (it stays visible to the host route); a {@link Cron} task
 * runs at each time its expression gives, never overlapping itself. A type whose descriptor disallows concurrent runs
 * skips a run while another task of the type runs.
 */
@Named
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
public class HostTaskScheduler
    extends StateGuardLifecycleSupport
    implements TaskScheduler
{
  private static final int FINISHED_KEPT = 100;

  private final Injector injector;

  private final List<TaskDescriptor> descriptors;

  private final ScheduleFactory scheduleFactory = new ScheduleFactory();

  /**
   * Scheduled tasks by id; its lock also guards {@link #running} and the start of runs.
   */
  private final Map<String, HostTask> tasks = new LinkedHashMap<>();

  private final Deque<HostTask> finished = new ConcurrentLinkedDeque<>();

  private boolean running;

  private ScheduledExecutorService timer;

  private ExecutorService workers;

  @Inject
  public HostTaskScheduler(final Injector injector, final List<TaskDescriptor> descriptors) {
    this.injector = checkNotNull(injector);
    this.descriptors = checkNotNull(descriptors);
  }

  @Override
  protected void doStart() {
    synchronized (tasks) {
      timer = Executors.newSingleThreadScheduledExecutor(new NexusThreadFactory("task-timer", "tasks"));
      workers = NexusExecutorService.forFixedSubject(
          Executors.newCachedThreadPool(new NexusThreadFactory("task", "tasks")), FakeAlmightySubject.TASK_SUBJECT);
      running = true;
      tasks.values().forEach(HostTask::arm);
    }
    log.info("Task scheduler started with task types {}", descriptors.stream().map(TaskDescriptor::getId).toList());
  }

  /**
   * Stops timing the tasks and cancels the running ones; the tasks stay scheduled in memory.
   */
  @Override
  protected void doStop() throws InterruptedException {
    List<HostTask> all;
    synchronized (tasks) {
      running = false;
      all = new ArrayList<>(tasks.values());
    }
    all.forEach(HostTask::disarm);
    timer.shutdownNow();
    workers.shutdown();
    if (!workers.awaitTermination(10, TimeUnit.SECONDS)) {
      log.warn("Tasks still running after 10 seconds, interrupting them");
      workers.shutdownNow();
    }
  }

  @Override
  public ScheduleFactory getScheduleFactory() {
    return scheduleFactory;
  }

  @Override
  public TaskConfiguration createTaskConfigurationInstance(final String typeId) {
    TaskConfiguration configuration = descriptor(typeId).createTaskConfiguration();
    configuration.setId(UUID.randomUUID().toString());
    return configuration;
  }

  @Override
  public TaskInfo scheduleTask(final TaskConfiguration configuration, final Schedule schedule) {
    TaskDescriptor descriptor = descriptor(configuration.getTypeId());
    descriptor.validate(configuration);
    if (configuration.getId() == null) {
      configuration.setId(UUID.randomUUID().toString());
    }
    if (configuration.getName() == null) {
      configuration.setName(descriptor.getName());
    }
    HostTask task = new HostTask(descriptor, configuration, schedule);
    synchronized (tasks) {
      tasks.put(configuration.getId(), task);
      log.info("Scheduled task '{}' [{}] {}", task.getName(), task.getTypeId(), task.describeSchedule());
      if (running) {
        task.arm();
      }
    }
    return task;
  }

  @Override
  public List<TaskInfo> listsTasks() {
    synchronized (tasks) {
      return new ArrayList<>(tasks.values());
    }
  }

  @Override
  @Nullable
  public TaskInfo getTaskById(final String id) {
    synchronized (tasks) {
      return tasks.get(id);
    }
  }

  /**
   * The scheduled tasks, then the recently finished one-shot tasks, newest first.
   */
  List<HostTask> allTasks() {
    List<HostTask> all;
    synchronized (tasks) {
      all = new ArrayList<>(tasks.values());
    }
    all.addAll(finished);
    return all;
  }

  private TaskDescriptor descriptor(final String typeId) {
    return descriptors.stream()
        .filter(descriptor -> descriptor.getId().equals(typeId))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Unknown task type " + typeId));
  }

  /**
   * One scheduled task and the outcome of its last run.
   */
  class HostTask
      implements TaskInfo
  {
    private final TaskDescriptor descriptor;

    private final TaskConfiguration configuration;

    private final Schedule schedule;

    @Nullable
    private final CronExpression cron;

    private final CompletableFuture<Void> done = new CompletableFuture<>();

    private volatile TaskState state = TaskState.WAITING;

    private volatile TaskState lastRunState;

    private volatile String lastResult;

    private volatile String lastError;

    private volatile Date lastRun;

    private volatile Date nextRun;

    private volatile boolean removed;

    private volatile TaskSupport current;

    private volatile Future<?> pending;

    HostTask(final TaskDescriptor descriptor, final TaskConfiguration configuration, final Schedule schedule) {
      this.descriptor = descriptor;
      this.configuration = configuration;
      this.schedule = checkNotNull(schedule);
      if (schedule instanceof Cron) {
        try {
          cron = new CronExpression(((Cron) schedule).getCronExpression());
        }
        catch (ParseException e) {
          throw new IllegalArgumentException("Invalid cron expression: " + ((Cron) schedule).getCronExpression(), e);
        }
      }
      else if (schedule instanceof Now) {
        cron = null;
      }
      else {
        // Only Now and Cron schedules are accepted here, unlike the Nexus scheduler, which also
        // runs Once, Hourly, Daily, Weekly, Monthly and Manual schedules.
        throw new IllegalArgumentException("Unsupported schedule " + schedule.getType());
      }
    }

    @Override
    public String getId() {
      return configuration.getId();
    }

    @Override
    public String getName() {
      return configuration.getName();
    }

    @Override
    public String getTypeId() {
      return configuration.getTypeId();
    }

    @Override
    public TaskConfiguration getConfiguration() {
      return configuration;
    }

    @Override
    public CurrentState getCurrentState() {
      TaskState now = state;
      return () -> now;
    }

    /**
     * Unschedules the task and cancels its run in progress.
     */
    @Override
    public boolean remove() {
      synchronized (tasks) {
        if (tasks.remove(getId()) == null) {
          return false;
        }
        removed = true;
      }
      disarm();
      log.info("Removed task '{}' [{}]", getName(), getTypeId());
      return true;
    }

    CompletableFuture<Void> done() {
      return done;
    }

    /**
     * Runs a one-shot task at once, or times the next run of a cron task; called with the task list locked.
     */
    void arm() {
      if (cron == null) {
        pending = workers.submit(this::run);
        return;
      }
      Date startAt = ((Cron) schedule).getStartAt();
      Date after = new Date(Math.max(System.currentTimeMillis(), startAt.getTime() - 1));
      nextRun = cron.getNextValidTimeAfter(after);
      if (nextRun == null) {
        log.info("Task '{}' [{}] has no further run time", getName(), getTypeId());
        return;
      }
      long delay = Math.max(0, nextRun.getTime() - System.currentTimeMillis());
      pending = timer.schedule(() -> workers.execute(this::run), delay, TimeUnit.MILLISECONDS);
    }

    void disarm() {
      Future<?> future = pending;
      if (future != null) {
        future.cancel(false);
      }
      TaskSupport task = current;
      if (task != null) {
        task.cancel();
      }
    }

    private void run() {
      synchronized (tasks) {
        if (removed || !running) {
          return;
        }
        if (!descriptor.allowConcurrentRun() && tasks.values().stream()
            .anyMatch(other -> other != this && other.getTypeId().equals(getTypeId()) && other.state.isRunning()))
        {
          log.warn("Task '{}' [{}] not run: another task of its type is running", getName(), getTypeId());
          finish(TaskState.CANCELED, null, "Not run: another task of type " + getTypeId() + " is running");
          return;
        }
        state = TaskState.RUNNING;
      }
      lastRun = new Date();
      TaskState outcome;
      String result = null;
      String error = null;
      try {
        TaskSupport task = injector.getInstance(descriptor.getType());
        task.configure(configuration);
        current = task;
        if (configuration.isLogTaskState()) {
          log.info("Task '{}' [{}] started{}", getName(), getTypeId(), describeRepository());
        }
        Object value = task.call();
        result = value == null ? null : String.valueOf(value);
        outcome = task.isCanceled() ? TaskState.CANCELED : TaskState.OK;
      }
      catch (TaskInterruptedException e) {
        outcome = TaskState.CANCELED;
        error = e.getMessage();
      }
      catch (Exception | LinkageError e) {
        outcome = TaskState.FAILED;
        error = e.toString();
        log.error("Task '{}' [{}] failed", getName(), getTypeId(), e);
      }
      finally {
        current = null;
      }
      if (configuration.isLogTaskState() || outcome == TaskState.FAILED) {
        log.info("Task '{}' [{}] {}{}", getName(), getTypeId(), outcome, error == null ? "" : ": " + error);
      }
      else {
        log.debug("Task '{}' [{}] {}", getName(), getTypeId(), outcome);
      }
      finish(outcome, result, error);
    }

    private void finish(final TaskState outcome, @Nullable final String result, @Nullable final String error) {
      lastRunState = outcome;
      lastResult = result;
      lastError = error;
      synchronized (tasks) {
        if (cron != null) {
          state = TaskState.WAITING;
          if (running && !removed) {
            arm();
          }
          return;
        }
        state = outcome;
        tasks.remove(getId());
        finished.addFirst(this);
        while (finished.size() > FINISHED_KEPT) {
          finished.removeLast();
        }
      }
      done.complete(null);
    }

    private String describeRepository() {
      String repositoryName = configuration.getString(RepositoryTaskSupport.REPOSITORY_NAME_FIELD_ID);
      return repositoryName == null ? "" : " for repository " + repositoryName;
    }

    String describeSchedule() {
      return cron == null ? "to run now" : "by cron '" + cron.getCronExpression() + "'";
    }

    /**
     * The task as the host route shows it.
     */
    Map<String, Object> toMap() {
      Map<String, Object> map = new LinkedHashMap<>();
      map.put("id", getId());
      map.put("typeId", getTypeId());
      map.put("name", getName());
      map.put("repositoryName", configuration.getString(RepositoryTaskSupport.REPOSITORY_NAME_FIELD_ID));
      map.put("schedule", schedule.getType());
      if (cron != null) {
        map.put("cronExpression", cron.getCronExpression());
        map.put("nextRun", removed ? null : text(nextRun));
      }
      map.put("state", state);
      map.put("removed", removed);
      map.put("lastRun", text(lastRun));
      map.put("lastRunState", lastRunState);
      map.put("lastResult", lastResult);
      map.put("lastError", lastError);
      map.put("properties", configuration.asMap());
      return map;
    }

    @Nullable
    private String text(@Nullable final Date date) {
      return date == null ? null : date.toInstant().toString();
    }
  }
}
