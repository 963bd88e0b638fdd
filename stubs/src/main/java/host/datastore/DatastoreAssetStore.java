// Stand-in for the host: the datastore asset store, held in memory per content repository id.
package host.datastore;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetInfo;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.store.AssetStore;

/**
 * Regular expressions must match the whole asset path (as the plug-in's file listing filter does). No content
 * selectors are configured, so the selector filter is always null and is not applied.
 */
public class DatastoreAssetStore
    implements AssetStore<Map<String, DatastoreAsset>>
{
  private static final Comparator<DatastoreAsset> ADDED_ORDER =
      Comparator.comparing(DatastoreAsset::addedToRepository).thenComparingLong(DatastoreAsset::id);

  private final Map<Integer, Map<String, DatastoreAsset>> repositories = new ConcurrentHashMap<>();

  /**
   * The assets of a content repository by path, created empty if absent.
   */
  public Map<String, DatastoreAsset> assets(final int repositoryId) {
    return repositories.computeIfAbsent(repositoryId, id -> new ConcurrentHashMap<>());
  }

  public void drop(final int repositoryId) {
    repositories.remove(repositoryId);
  }

  private Stream<DatastoreAsset> stream(final int repositoryId) {
    return assets(repositoryId).values().stream();
  }

  @Override
  public Optional<Asset> findByBlobRef(final int repositoryId, final BlobRef blobRef) {
    return stream(repositoryId).filter(asset -> asset.blobRef().equals(blobRef)).findFirst().map(Asset.class::cast);
  }

  @Override
  public Collection<Asset> findUpdatedAssets(
      final int repositoryId,
      @Nullable final OffsetDateTime addedToRepository,
      final List<String> regexExpressions,
      final int limit)
  {
    return updated(repositoryId, addedToRepository, regexExpressions).stream().limit(limit)
        .collect(Collectors.toList());
  }

  @Override
  public List<AssetInfo> findUpdatedAssets(
      final int repositoryId,
      @Nullable final OffsetDateTime addedToRepository,
      final List<String> regexExpressions,
      @Nullable final String filter,
      final Map<String, Object> filterParams,
      final int limit)
  {
    return updated(repositoryId, addedToRepository, regexExpressions).stream().limit(limit)
        .collect(Collectors.toList());
  }

  /**
   * Assets added strictly after the time (all when null) whose path matches one of the expressions (all when there
   * are none), oldest first.
   */
  private List<DatastoreAsset> updated(
      final int repositoryId,
      @Nullable final OffsetDateTime addedToRepository,
      final List<String> regexExpressions)
  {
    List<Pattern> patterns = regexExpressions.stream().map(Pattern::compile).collect(Collectors.toList());
    return stream(repositoryId)
        .filter(asset -> addedToRepository == null || asset.addedToRepository().isAfter(addedToRepository))
        .filter(asset -> patterns.isEmpty() || patterns.stream().anyMatch(p -> p.matcher(asset.path()).matches()))
        .sorted(ADDED_ORDER)
        .collect(Collectors.toList());
  }

  /**
   * The fluent view of one content repository: pages in id order, the token being the last id of a page.
   */
  public FluentAssets fluentAssets(final int repositoryId) {
    return (limit, continuationToken) -> {
      long after = continuationToken == null ? Long.MIN_VALUE : Long.parseLong(continuationToken);
      List<FluentAsset> page = stream(repositoryId).filter(asset -> asset.id() > after)
          .sorted(Comparator.comparingLong(DatastoreAsset::id)).limit(limit).collect(Collectors.toList());
      return new Page(page,
          page.isEmpty() ? continuationToken : String.valueOf(((DatastoreAsset) page.get(page.size() - 1)).id()));
    };
  }

  private static class Page
      extends ArrayList<FluentAsset>
      implements Continuation<FluentAsset>
  {
    private final String nextContinuationToken;

    Page(final List<FluentAsset> assets, @Nullable final String nextContinuationToken) {
      super(assets);
      this.nextContinuationToken = nextContinuationToken;
    }

    @Override
    public String nextContinuationToken() {
      return nextContinuationToken;
    }
  }
}
