// Stand-in for the host: content source whose file is generated into a temporary file when prepared.
package org.sonatype.nexus.supportzip;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.supportzip.SupportBundle.ContentSource;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public abstract class GeneratedContentSourceSupport
    extends ComponentSupport
    implements ContentSource
{
  private final String path;

  private File file;

  /**
   * Type and priority are ignored in this stub; Nexus keeps both.
   */
  public GeneratedContentSourceSupport(final Type type, final String path, final Priority priority) {
    this.path = checkNotNull(path);
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public void prepare() throws Exception {
    checkState(file == null, "already prepared");
    file = Files.createTempFile("bundle-", ".tmp").toFile();
    generate(file);
  }

  /**
   * Writes the content into the file; a file left empty gives empty content.
   */
  protected abstract void generate(File file) throws Exception;

  @Override
  public InputStream getContent() throws Exception {
    checkState(file != null, "not prepared");
    return new FileInputStream(file);
  }

  @Override
  public void cleanup() throws Exception {
    if (file != null) {
      Files.deleteIfExists(file.toPath());
      file = null;
    }
  }
}
