// Stand-in for the host: ingestion of a blob that the copy tool placed in a blob store into a repository's content.
package host.storage;

import java.io.IOException;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.replication.BlobEventType;
import org.sonatype.nexus.repository.replication.ReplicationIngester;

/**
 * ADDED and UPDATED point the asset named by the blob's {@code BlobStore.blob-name} header at the blob; DELETED removes
 * the asset that still points at the blob. Failures throw, so that the caller retries.
 */
public abstract class HostReplicationIngesterSupport
    extends ComponentSupport
    implements ReplicationIngester
{
  private final HostRepositoryManager repositoryManager;

  private final HostBlobStoreManager blobStoreManager;

  private final HostContent content;

  private final NodeAccess nodeAccess;

  protected HostReplicationIngesterSupport(
      final HostRepositoryManager repositoryManager,
      final HostBlobStoreManager blobStoreManager,
      final HostContent content,
      final NodeAccess nodeAccess)
  {
    this.repositoryManager = repositoryManager;
    this.blobStoreManager = blobStoreManager;
    this.content = content;
    this.nodeAccess = nodeAccess;
  }

  @Override
  public void ingestBlob(
      final String blobIdString,
      final String blobStoreName,
      final String repositoryName,
      final BlobEventType eventType)
  {
    HostRepository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      throw new IllegalStateException("No repository " + repositoryName);
    }
    FileBlobStore blobStore = blobStoreManager.get(blobStoreName);
    if (blobStore == null) {
      throw new IllegalStateException("No blob store " + blobStoreName);
    }
    BlobId blobId = new BlobId(blobIdString);
    BlobAttributes attributes = blobStore.getBlobAttributes(blobId);
    if (eventType == BlobEventType.DELETED) {
      String path = attributes != null ? attributes.getHeaders().get(FileBlobStore.BLOB_NAME_HEADER)
          : content.findPath(repository, blobId);
      BlobRef current = path == null ? null : content.find(repository, HostRepositoryView.normalize(path));
      if (current != null && current.getBlobId().equals(blobId)) {
        content.delete(repository, HostRepositoryView.normalize(path));
        log.debug("Ingested deletion of {} ({}) in {}", path, blobId, repository);
      }
      else {
        log.debug("No asset of {} points at deleted blob {}", repository, blobId);
      }
      return;
    }
    if (attributes == null) {
      throw new IllegalStateException("Blob " + blobId + " has no properties in blob store " + blobStoreName);
    }
    String path = attributes.getHeaders().get(FileBlobStore.BLOB_NAME_HEADER);
    if (path == null) {
      throw new IllegalStateException("Blob " + blobId + " has no header " + FileBlobStore.BLOB_NAME_HEADER);
    }
    byte[] bytes = blobStore.getBytes(blobId);
    if (bytes == null) {
      throw new IllegalStateException("Blob " + blobId + " has no content in blob store " + blobStoreName);
    }
    if (!repositoryName.equals(attributes.getHeaders().get(FileBlobStore.REPO_NAME_HEADER))) {
      attributes.getHeaders().put(FileBlobStore.REPO_NAME_HEADER, repositoryName);
      try {
        attributes.store();
      }
      catch (IOException e) {
        throw new IllegalStateException("Failed to store the headers of blob " + blobId, e);
      }
    }
    content.put(repository, HostRepositoryView.normalize(path), new BlobRef(nodeAccess.getId(), blobStoreName,
        blobIdString));
    log.debug("Ingested {} {} ({}) in {}", eventType, path, blobId, repository);
  }
}
