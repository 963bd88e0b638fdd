// Stand-in for the host: queries over the assets of the content store.
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetInfo;

/**
 * @param <T> the kind of storage behind the store
 */
public interface AssetStore<T>
{
  Optional<Asset> findByBlobRef(int repositoryId, BlobRef blobRef);

  /**
   * Up to limit assets added after addedToRepository (all when null) whose path matches one of the
   * regular expressions (all when the list is empty), oldest first.
   */
  Collection<Asset> findUpdatedAssets(
      int repositoryId,
      @Nullable OffsetDateTime addedToRepository,
      List<String> regexExpressions,
      int limit);

  /**
   * As above, further limited by a filter over the "path" alias whose bind values are in filterParams
   * (no filter when null or empty).
   */
  List<AssetInfo> findUpdatedAssets(
      int repositoryId,
      @Nullable OffsetDateTime addedToRepository,
      List<String> regexExpressions,
      @Nullable String filter,
      Map<String, Object> filterParams,
      int limit);
}
