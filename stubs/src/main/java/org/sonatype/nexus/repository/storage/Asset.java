// Stand-in for the host: an asset stored in Orient mode (path name and optional blob).
package org.sonatype.nexus.repository.storage;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.AbstractEntity;

import static com.google.common.base.Preconditions.checkState;

public class Asset
    extends AbstractEntity
{
  private String name;

  private BlobRef blobRef;

  public String name() {
    return name;
  }

  public Asset name(final String name) {
    this.name = name;
    return this;
  }

  @Nullable
  public BlobRef blobRef() {
    return blobRef;
  }

  public Asset blobRef(@Nullable final BlobRef blobRef) {
    this.blobRef = blobRef;
    return this;
  }

  /**
   * The blob reference; fails when the asset has none.
   */
  public BlobRef requireBlobRef() {
    checkState(blobRef != null, "Missing blob reference: %s", name);
    return blobRef;
  }

  @Override
  public String toString() {
    return "Asset{name=" + name + ", blobRef=" + blobRef + "}";
  }
}
