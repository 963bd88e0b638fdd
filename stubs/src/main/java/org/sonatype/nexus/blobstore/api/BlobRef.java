// Stand-in for the host: reference from an asset to a blob (node, blob store, blob id).
package org.sonatype.nexus.blobstore.api;

import java.util.Objects;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Value type; its string form is {@code store@node:blob}.
 */
public final class BlobRef
{
  private final String node;

  private final String store;

  private final String blob;

  public BlobRef(final String node, final String store, final String blob) {
    this.node = node;
    this.store = checkNotNull(store);
    this.blob = checkNotNull(blob);
  }

  public String getBlob() {
    return blob;
  }

  public BlobId getBlobId() {
    return new BlobId(blob);
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof BlobRef)) {
      return false;
    }
    BlobRef that = (BlobRef) o;
    return Objects.equals(node, that.node) && store.equals(that.store) && blob.equals(that.blob);
  }

  @Override
  public int hashCode() {
    return Objects.hash(node, store, blob);
  }

  @Override
  public String toString() {
    return store + "@" + node + ":" + blob;
  }
}
