// Stand-in for the host: the content sources gathered into a support bundle.
package org.sonatype.nexus.supportzip;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

public class SupportBundle
{
  private final List<ContentSource> sources = new ArrayList<>();

  public void add(final ContentSource contentSource) {
    sources.add(checkNotNull(contentSource));
  }

  public List<ContentSource> getSources() {
    return Collections.unmodifiableList(sources);
  }

  /**
   * One file of the bundle: prepared, read, then cleaned up.
   */
  public interface ContentSource
  {
    enum Type
    {
      REPLICATIONLOG
    }

    enum Priority
    {
      LOW
    }

    /**
     * Path of the file inside the bundle.
     */
    String getPath();

    void prepare() throws Exception;

    InputStream getContent() throws Exception;

    void cleanup() throws Exception;
  }
}
