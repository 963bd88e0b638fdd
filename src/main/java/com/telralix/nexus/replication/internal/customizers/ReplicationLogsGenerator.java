/*
 * Support-bundle content source that copies one raw blob-store object into the bundle's file when
 * generate runs. If the object is absent or an IOException occurs, a warning is logged rather than
 * an error being raised. Other exceptions propagate to the caller.
 */
package com.telralix.nexus.replication.internal.customizers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.sonatype.nexus.blobstore.api.RawObjectAccess;
import org.sonatype.nexus.supportzip.GeneratedContentSourceSupport;
import org.sonatype.nexus.supportzip.SupportBundle;

public class ReplicationLogsGenerator
    extends GeneratedContentSourceSupport
{

  private final RawObjectAccess raw;

  private final Path path;

  public ReplicationLogsGenerator(
      SupportBundle.ContentSource.Type type,
      String path,
      SupportBundle.ContentSource.Priority priority,
      RawObjectAccess raw,
      Path replicationLogsPath) {
    super(type, path, priority);
    this.raw = raw;
    this.path = replicationLogsPath;
  }


  @Override
  protected void generate(File file) throws Exception {
    // The try-with-resources closes the stream; an IOException from opening or copying is caught
    // below.
    try (InputStream in = raw.getRawObject(path)) {
      if (in != null) {
        FileUtils.copyInputStreamToFile(in, file);
      }
      else {
        log.warn("Not including missing replication log file");
      }
    }
    catch (IOException e) {
      log.warn("Unable to include replication log file", e);
    }
  }
}
