// Stand-in for the host: one queued blob change, built with fluent setters.
package org.sonatype.nexus.repository.replication;

public class BlobEvent
{
  private String blobId;

  private String assetPath;

  private BlobEventType blobEventType;

  private boolean inUse;

  private int retryCount;

  private String replicationConnectionId;

  private String repositoryName;

  public String getBlobId() {
    return blobId;
  }

  public BlobEvent withBlobId(final String blobId) {
    this.blobId = blobId;
    return this;
  }

  public String getAssetPath() {
    return assetPath;
  }

  public BlobEvent withAssetPath(final String assetPath) {
    this.assetPath = assetPath;
    return this;
  }

  public BlobEventType getBlobEventType() {
    return blobEventType;
  }

  public BlobEvent withBlobEventType(final BlobEventType blobEventType) {
    this.blobEventType = blobEventType;
    return this;
  }

  public boolean isInUse() {
    return inUse;
  }

  public BlobEvent withInUse(final boolean inUse) {
    this.inUse = inUse;
    return this;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public BlobEvent withRetryCount(final int retryCount) {
    this.retryCount = retryCount;
    return this;
  }

  /**
   * Counts one more attempt.
   */
  public BlobEvent retry() {
    retryCount++;
    return this;
  }

  public String getReplicationConnectionId() {
    return replicationConnectionId;
  }

  public BlobEvent withReplicationConnectionId(final String replicationConnectionId) {
    this.replicationConnectionId = replicationConnectionId;
    return this;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public BlobEvent withRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
    return this;
  }

  @Override
  public String toString() {
    return "BlobEvent{blobId=" + blobId + ", assetPath=" + assetPath + ", type=" + blobEventType + ", inUse=" + inUse
        + ", retryCount=" + retryCount + ", replicationConnectionId=" + replicationConnectionId + ", repositoryName="
        + repositoryName + "}";
  }
}
