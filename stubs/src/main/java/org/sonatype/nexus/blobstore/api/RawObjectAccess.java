// Stand-in for the host: plain files kept in a blob store beside its blobs.
package org.sonatype.nexus.blobstore.api;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Raw objects addressed by a path relative to the blob store's root.
 */
public interface RawObjectAccess
{
  /**
   * File names of the objects directly under the directory; empty if it does not exist.
   */
  Stream<String> listRawObjects(Path path);

  /**
   * @return the content, or null when there is no such object
   */
  @Nullable
  InputStream getRawObject(Path path);

  void putRawObject(Path path, InputStream input);

  boolean hasRawObject(Path path);

  void deleteRawObject(Path path);

  /**
   * Deletes the objects directly under the directory.
   */
  void deleteRawObjectsInPath(Path path);
}
