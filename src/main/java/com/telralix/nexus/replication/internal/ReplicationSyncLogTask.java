/*
 * A scheduled task that reads sync log files from each enabled target repository's blob store.
 * Each record is turned into a blob event on the ingest queue for that blob store. Progress per
 * repository is a last_completed raw object that holds the name of the last processed log, and
 * only logs named after it are read. Records that fail are copied to an .error-lines object next
 * to their log. A log that fails as a whole gets an empty .error marker.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.QueueManager;
import com.telralix.nexus.replication.ReplicationTargetService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.api.RawObjectAccess;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.replication.BlobEvent;
import org.sonatype.nexus.repository.replication.BlobEventType;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskSupport;

/**
 * Reads replication logs from sync_log raw objects repository, converts the records into BlobEvents
 * and adds them to the ingestion queue.
 */
@Named
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationSyncLogTask extends TaskSupport implements Cancelable {

  private final BlobStoreManager blobStoreManager;

  private final QueueManager replicationIngestQueueManager;

  private final ReplicationTargetService replicationTargetService;

  /**
   * Root of all sync logs; each repository has its own folder below it.
   */
  private static final Path SYNC_LOG_PATH = Paths.get("replication", "sync_logs");

  private static final String ERROR_LINES_SUFFIX = ".error-lines";

  private static final String FILE_ERROR_SUFFIX = ".error";

  /**
   * Holds the file name of the last processed sync log, compared against later file names as a
   * string.
   */
  private static final String LAST_COMPLETED_FILE = "last_completed";

  /**
   * Error-lines output uses the platform line separator between records.
   */
  private static final String NL = System.lineSeparator();

  /*
  * Matches timestamped sync log file names
  */
  private static final Pattern SYNC_LOG_REGEX = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}-\\d{2}-\\d{2}\\.\\d{3}\\.log$");

  @Inject
  public ReplicationSyncLogTask(
      final BlobStoreManager blobStoreManager,
      final ReplicationTargetService replicationTargetService,
      @Named("ingest") final QueueManager replicationIngestQueueManager)
  {
    super(false);
    this.blobStoreManager = Objects.requireNonNull(blobStoreManager);
    this.replicationIngestQueueManager = Objects.requireNonNull(replicationIngestQueueManager);
    this.replicationTargetService = Objects.requireNonNull(replicationTargetService);
  }

  @Override
  protected Void execute() throws Exception {
    // An error in one repository is logged and the loop moves to the next; once canceled, the
    // remaining repositories are skipped.
    for (Repository repository : replicationTargetService.getEnabledTargetRepositories()) {
      if (!isCanceled()) {
        try {
          handleRepository(repository);
        }
        catch (Exception e) {
          log.error("An error occurred replicating {}", repository.getName(), e);
        }
      }
    }
    return null;
  }

  /**
   * Resolves the repository's blob store, reads its last completed name, and lists the sync logs
   * that match the pattern and sort after that name. It then processes each log and records
   * progress after each one.
   */
  private void handleRepository(Repository repo) throws IOException {
    NestedAttributesMap storage = repo.getConfiguration().attributes("storage");
    String blobStoreName = storage.get("blobStoreName", String.class);
    BlobStore blobStore = blobStoreManager.get(blobStoreName);
    String lastCompleted = getLastCompletedTimestamp(repo, blobStore);

    RawObjectAccess raw = blobStore.getRawObjectAccess();
    List<String> syncLogs = raw.listRawObjects(SYNC_LOG_PATH.resolve(repo.getName()))
      .filter(this::isSyncLog)
      .filter(n -> notCompleted(n, lastCompleted))
      .collect(Collectors.toList());
    for (String filename : syncLogs) {
      if (!isCanceled()) {
        Path filePath = getSyncLogFilePath(repo, filename);
        try {
          InputStream in = raw.getRawObject(filePath);
          // getRawObject yields null for a missing object, which is logged as a warning rather
          // than treated as a failure.
          if (in != null) {
            List<String> errorLines = handleSyncLog(in, blobStore, repo.getName(), filename);
            if (!errorLines.isEmpty()) {
              writeErrorLines(blobStore, repo.getName(), filename, errorLines);
            }
          }
          else {
            log.warn("Could not find sync log {}", filename);
          }
        }
        catch (Exception e) {
          log.error("Error handling sync log file {} Creating {}", filePath, getFileErrorPath(repo.getName(), filename), e);
          // The marker object is empty; only its name carries meaning.
          raw.putRawObject(getFileErrorPath(repo.getName(), filename), new ByteArrayInputStream(new byte[0]));
        }
        // Progress advances after each file even when it failed, so a failed log is marked with an
        // .error object and never retried; a canceled run leaves the log it stopped in to the next run.
        if (!isCanceled()) {
          raw.putRawObject(getSyncLogFilePath(repo, LAST_COMPLETED_FILE), new ByteArrayInputStream(filename.getBytes()));
        }
      }
    }
  }

  /**
   * Feeds each line to handleRecord and returns the lines that threw. After cancellation, the rest
   * of the file is still read but not handled.
   */
  private List<String> handleSyncLog(InputStream in, BlobStore blobStore, String repositoryName, String filename) throws IOException {
    if (log.isDebugEnabled()) {
      String blobStoreName = blobStore.getBlobStoreConfiguration().getName();
      log.debug("blobstore {} queue size: {}", blobStoreName, replicationIngestQueueManager.size(blobStoreName));
    }

    List<String> errorLines = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (!isCanceled()) {
          try {
            handleRecord(line, blobStore, repositoryName);
          }
          catch (Exception e) {
            log.error("Error handling sync record {} copying record to {}", line, getLineErrorPath(repositoryName, filename), e);
            errorLines.add(line);
          }
        }
      }
    }
    return errorLines;
  }

  private void handleRecord(String line, BlobStore blobStore, String repositoryName) {
    if (!line.isEmpty()) {
      // A record is "code blobId" separated by single spaces, and extra columns are ignored. A
      // line such as "x" with one column throws at columns[1], and the caller collects it as an
      // error line.
      String[] columns = line.split(" ");
      String code = columns[0];
      String blobId = columns[1];
      // A code that BlobEventType does not recognise yields null and is rejected, so the line is
      // recorded as an error.
      BlobEventType eventType = BlobEventType.fromCode(code);
      if (eventType == null) {
        throw new RuntimeException("Unknown action " + code);
      }

      // The queue is keyed by the blob store name, so all repositories on one blob store share a
      // queue.
      replicationIngestQueueManager.addToQueue(blobStore.getBlobStoreConfiguration().getName(), new BlobEvent()
          .withBlobId(blobId)
          .withRepositoryName(repositoryName)
          .withBlobEventType(eventType));
    }
  }

  /**
   * Writes the failed records one per line, encoded as UTF-8.
   */
  private void writeErrorLines(BlobStore blobStore, String repositoryName, String filename, List<String> errorLines) {
    StringBuilder errorLog = new StringBuilder();
    errorLines.forEach(l -> errorLog.append(l).append(NL));
    blobStore.getRawObjectAccess().putRawObject(getLineErrorPath(repositoryName, filename),
        new ByteArrayInputStream(errorLog.toString().getBytes(StandardCharsets.UTF_8)));
  }

  private Path getLineErrorPath(String repositoryName, String filename) {
    // For repository "r" and log "a.log", this gives replication/sync_logs/r/a.log.error-lines.
    return SYNC_LOG_PATH.resolve(Paths.get(repositoryName, filename + ERROR_LINES_SUFFIX));
  }

  private Path getFileErrorPath(String repositoryName, String filename) {
    return SYNC_LOG_PATH.resolve(Paths.get(repositoryName, filename + FILE_ERROR_SUFFIX));
  }

  private boolean isSyncLog(String filename) {
    // The pattern is anchored at both ends, so find() here only succeeds on a whole-name match.
    return SYNC_LOG_REGEX.matcher(filename).find();
  }

  private boolean notCompleted(String filename, String lastIngestedTimestamp) {
    // A null timestamp means nothing has completed, so every log is pending. A name equal to the
    // stored one counts as done; for example, with "b.log" stored, "a.log" and "b.log" are skipped
    // and "c.log" is read.
    if (lastIngestedTimestamp != null && filename.compareTo(lastIngestedTimestamp) <= 0) {
      return false;
    }
    return true;
  }

  private String getLastCompletedTimestamp(Repository repo, BlobStore blobStore) throws IOException {
    // A missing last_completed object gives null; the content is trimmed so a trailing newline
    // does not affect the comparison.
    try (InputStream in = blobStore.getRawObjectAccess().getRawObject(getSyncLogFilePath(repo, LAST_COMPLETED_FILE))) {
      if (in == null) {
        return null;
      }
      return IOUtils.toString(in, StandardCharsets.UTF_8.name()).trim();
    }
  }

  private Path getSyncLogFilePath(Repository repo, String filename) {
    return SYNC_LOG_PATH.resolve(Paths.get(repo.getName(), filename));
  }

  public String getMessage() {
    return "Ingest replication logs and add records to the ingest queue";
  }
}
