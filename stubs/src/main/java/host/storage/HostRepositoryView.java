// Stand-in for the host: reads, writes and deletes a repository's content (blob plus asset), fetching for a proxy.
package host.storage;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;

/**
 * Asset paths are handed to {@link HostContent} without a leading slash.
 */
@Named
@Singleton
public class HostRepositoryView
    extends ComponentSupport
{
  public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

  private final HostBlobStoreManager blobStoreManager;

  private final HostContent content;

  private final NodeAccess nodeAccess;

  private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
      .followRedirects(HttpClient.Redirect.NORMAL).build();

  @Inject
  public HostRepositoryView(
      final HostBlobStoreManager blobStoreManager,
      final HostContent content,
      final NodeAccess nodeAccess)
  {
    this.blobStoreManager = blobStoreManager;
    this.content = content;
    this.nodeAccess = nodeAccess;
  }

  /**
   * Content and content type of an asset.
   */
  public static class Content
  {
    public final byte[] bytes;

    public final String contentType;

    public Content(final byte[] bytes, final String contentType) {
      this.bytes = bytes;
      this.contentType = contentType;
    }
  }

  /**
   * The {@code ViewFacet} of a repository: GET (200/404); other actions 405.
   */
  public Response dispatch(final HostRepository repository, final Request request) throws Exception {
    switch (request.getAction()) {
      case "GET":
        // A found asset gives a 200 with no payload, because the content is read only to test that
        // it exists, unlike a Nexus view, whose GET response carries the asset.
        return new Response(get(repository, request.getPath()) == null ? 404 : 200);
      default:
        return new Response(405);
    }
  }

  /**
   * The stored asset; a proxy repository that does not hold it yet fetches {@code remoteUrl + path} and stores it.
   *
   * @return null when there is none
   */
  @Nullable
  public Content get(final HostRepository repository, final String path) throws Exception {
    String assetPath = normalize(path);
    BlobRef blobRef = content.find(repository, assetPath);
    if (blobRef != null) {
      FileBlobStore blobStore = blobStore(repository);
      byte[] bytes = blobStore.getBytes(blobRef.getBlobId());
      if (bytes != null) {
        BlobAttributes attributes = blobStore.getBlobAttributes(blobRef.getBlobId());
        String contentType = attributes == null ? null : attributes.getHeaders().get(FileBlobStore.CONTENT_TYPE_HEADER);
        return new Content(bytes, contentType == null ? DEFAULT_CONTENT_TYPE : contentType);
      }
      log.warn("Asset {} of {} has no blob {}", assetPath, repository, blobRef);
    }
    // A stored copy is served with no age check, and a missing asset is fetched again on each
    // request, whereas a Nexus proxy re-fetches content older than its maximum age and can cache
    // misses.
    if ("proxy".equals(repository.getType().getValue())) {
      return fetch(repository, assetPath);
    }
    return null;
  }

  @Nullable
  private Content fetch(final HostRepository repository, final String assetPath) throws Exception {
    String remoteUrl = (String) repository.getConfiguration().attributes("proxy").get("remoteUrl");
    if (remoteUrl == null || remoteUrl.isEmpty()) {
      return null;
    }
    URI uri = URI.create((remoteUrl.endsWith("/") ? remoteUrl : remoteUrl + "/") + assetPath);
    HttpResponse<byte[]> response = httpClient.send(HttpRequest.newBuilder(uri).GET().build(),
        HttpResponse.BodyHandlers.ofByteArray());
    log.debug("Proxy {} fetched {}: {}", repository, uri, response.statusCode());
    if (response.statusCode() != 200) {
      return null;
    }
    String contentType = response.headers().firstValue("Content-Type").orElse(DEFAULT_CONTENT_TYPE);
    put(repository, assetPath, response.body(), contentType);
    return new Content(response.body(), contentType);
  }

  /**
   * Stores the bytes as a new blob and points the asset at it; the blob it replaces is deleted.
   */
  public void put(final HostRepository repository, final String path, final byte[] bytes, final String contentType) {
    String assetPath = normalize(path);
    FileBlobStore blobStore = blobStore(repository);
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put(FileBlobStore.REPO_NAME_HEADER, repository.getName());
    headers.put(FileBlobStore.BLOB_NAME_HEADER, assetPath);
    headers.put(FileBlobStore.CONTENT_TYPE_HEADER, contentType);
    BlobRef blobRef = new BlobRef(nodeAccess.getId(), blobStore.getBlobStoreConfiguration().getName(),
        blobStore.create(new ByteArrayInputStream(bytes), headers).asUniqueString());
    BlobRef replaced;
    try {
      replaced = content.put(repository, assetPath, blobRef);
    }
    catch (RuntimeException e) {
      blobStore.delete(blobRef.getBlobId());
      throw e;
    }
    if (replaced != null && !replaced.equals(blobRef)) {
      blobStore.delete(replaced.getBlobId());
    }
  }

  /**
   * Removes the asset and its blob.
   *
   * @return whether there was an asset
   */
  public boolean delete(final HostRepository repository, final String path) {
    BlobRef blobRef = content.delete(repository, normalize(path));
    if (blobRef == null) {
      return false;
    }
    blobStore(repository).delete(blobRef.getBlobId());
    return true;
  }

  private FileBlobStore blobStore(final HostRepository repository) {
    FileBlobStore blobStore = blobStoreManager.get(repository.getBlobStoreName());
    if (blobStore == null) {
      throw new IllegalStateException("No blob store " + repository.getBlobStoreName() + " for " + repository);
    }
    return blobStore;
  }

  static String normalize(final String path) {
    String normalized = path;
    while (normalized.startsWith("/")) {
      normalized = normalized.substring(1);
    }
    return normalized;
  }
}
