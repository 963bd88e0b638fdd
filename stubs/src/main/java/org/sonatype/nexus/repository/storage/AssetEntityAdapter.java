// Stand-in for the host: names used by the Orient asset documents.
package org.sonatype.nexus.repository.storage;

import org.sonatype.nexus.orient.OIndexNameBuilder;

public final class AssetEntityAdapter
{
  /**
   * Index of the asset class keyed by (bucket, component, name).
   */
  public static final String I_BUCKET_COMPONENT_NAME = new OIndexNameBuilder()
      .type("asset")
      .property("bucket")
      .property("component")
      .property("name")
      .build();

  private AssetEntityAdapter() {
  }
}
