// Stand-in for the host: a blob store in a directory; blobs as .bytes and .properties files, raw objects as files.
package host.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.BlobIdLocationResolver;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.RawObjectAccess;

/**
 * A blob is {@code <location>.bytes} and {@code <location>.properties} (its headers) under the root, at the
 * {@link BlobIdLocationResolver} location; raw objects are files at their relative path under the root.
 */
public class FileBlobStore
    implements BlobStore, RawObjectAccess
{
  public static final String REPO_NAME_HEADER = "Bucket.repo-name";

  public static final String BLOB_NAME_HEADER = "BlobStore.blob-name";

  public static final String CONTENT_TYPE_HEADER = "BlobStore.content-type";

  private static final String BYTES = ".bytes";

  private static final String PROPERTIES = ".properties";

  private final Path root;

  private final BlobIdLocationResolver locationResolver;

  private volatile BlobStoreConfiguration configuration;

  public FileBlobStore(
      final BlobStoreConfiguration configuration,
      final Path root,
      final BlobIdLocationResolver locationResolver)
  {
    this.configuration = configuration;
    this.root = root;
    this.locationResolver = locationResolver;
  }

  @Override
  public BlobStoreConfiguration getBlobStoreConfiguration() {
    return configuration;
  }

  public void setBlobStoreConfiguration(final BlobStoreConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public RawObjectAccess getRawObjectAccess() {
    return this;
  }

  /**
   * Stores a new blob with a fresh id.
   */
  public BlobId create(final InputStream input, final Map<String, String> headers) {
    BlobId blobId = new BlobId(UUID.randomUUID().toString());
    try {
      Path bytes = blobPath(blobId, BYTES);
      Files.createDirectories(bytes.getParent());
      Files.copy(input, bytes, StandardCopyOption.REPLACE_EXISTING);
      writeHeaders(blobId, headers);
    }
    catch (IOException e) {
      delete(blobId);
      throw new UncheckedIOException("Failed to store blob " + blobId + " in " + getName(), e);
    }
    return blobId;
  }

  /**
   * The hex SHA-1 digest of a blob's content, as the content stores keep it.
   */
  public static String sha1(final byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @return the content of the blob, or null when it has none
   */
  @Nullable
  public byte[] getBytes(final BlobId blobId) {
    Path bytes = blobPath(blobId, BYTES);
    try {
      return Files.isRegularFile(bytes) ? Files.readAllBytes(bytes) : null;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Removes both files of the blob.
   *
   * @return whether there was anything to remove
   */
  public boolean delete(final BlobId blobId) {
    // Removes both files right away, unlike the Nexus file blob store, whose delete only marks the
    // blob as deleted in its properties file and leaves the files until the blob store is
    // compacted.
    try {
      boolean bytes = Files.deleteIfExists(blobPath(blobId, BYTES));
      return Files.deleteIfExists(blobPath(blobId, PROPERTIES)) || bytes;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public Stream<BlobId> getBlobIdStream() {
    Path content = root.resolve(HostBlobIdLocationResolver.CONTENT_DIRECTORY);
    if (!Files.isDirectory(content)) {
      return Stream.empty();
    }
    try {
      Stream<Path> files = Files.walk(content);
      return files.filter(path -> path.getFileName().toString().endsWith(PROPERTIES) && Files.isRegularFile(path))
          .map(path -> {
            String name = path.getFileName().toString();
            return new BlobId(name.substring(0, name.length() - PROPERTIES.length()));
          })
          .onClose(files::close);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Nullable
  @Override
  public BlobAttributes getBlobAttributes(final BlobId blobId) {
    Path file = blobPath(blobId, PROPERTIES);
    if (!Files.isRegularFile(file)) {
      return null;
    }
    Properties properties = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      properties.load(in);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Map<String, String> headers = new LinkedHashMap<>();
    properties.stringPropertyNames().forEach(name -> headers.put(name, properties.getProperty(name)));
    return new BlobAttributes()
    {
      @Override
      public Map<String, String> getHeaders() {
        return headers;
      }

      @Override
      public void store() throws IOException {
        writeHeaders(blobId, headers);
      }
    };
  }

  private void writeHeaders(final BlobId blobId, final Map<String, String> headers) throws IOException {
    Properties properties = new Properties();
    headers.forEach((name, value) -> properties.setProperty(name, value == null ? "" : value));
    Path file = blobPath(blobId, PROPERTIES);
    Files.createDirectories(file.getParent());
    Path temp = file.resolveSibling(file.getFileName() + ".tmp");
    try (OutputStream out = Files.newOutputStream(temp)) {
      properties.store(out, null);
    }
    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  private Path blobPath(final BlobId blobId, final String extension) {
    return root.resolve(locationResolver.getLocation(blobId) + extension);
  }

  // raw objects

  @Override
  public Stream<String> listRawObjects(final Path path) {
    Path directory = rawPath(path);
    if (!Files.isDirectory(directory)) {
      return Stream.empty();
    }
    try (Stream<Path> files = Files.list(directory)) {
      List<String> names = files.filter(Files::isRegularFile).map(file -> file.getFileName().toString()).sorted()
          .collect(Collectors.toList());
      return names.stream();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Nullable
  @Override
  public InputStream getRawObject(final Path path) {
    Path file = rawPath(path);
    try {
      return Files.isRegularFile(file) ? new ByteArrayInputStream(Files.readAllBytes(file)) : null;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void putRawObject(final Path path, final InputStream input) {
    Path file = rawPath(path);
    try {
      Files.createDirectories(file.getParent());
      Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public boolean hasRawObject(final Path path) {
    return Files.isRegularFile(rawPath(path));
  }

  @Override
  public void deleteRawObject(final Path path) {
    try {
      Files.deleteIfExists(rawPath(path));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void deleteRawObjectsInPath(final Path path) {
    Path directory = rawPath(path);
    if (!Files.isDirectory(directory)) {
      return;
    }
    try (Stream<Path> files = Files.list(directory)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        if (Files.isRegularFile(file)) {
          Files.delete(file);
        }
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private Path rawPath(final Path path) {
    return root.resolve(path.toString());
  }

  private String getName() {
    return configuration.getName();
  }

  @Override
  public String toString() {
    return getName();
  }
}
