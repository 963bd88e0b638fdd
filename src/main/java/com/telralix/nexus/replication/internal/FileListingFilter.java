/*
 * Decides whether a blob event belongs in a file listing. An event is rejected when its
 * replication connection cannot be found. It is accepted when the connection has no content
 * regexes. Otherwise its asset path must fully match at least one regex. Compiled patterns are
 * kept in a named cache, created on first need, that drops an entry five minutes after its last
 * access.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.cache.Cache;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.AccessedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.cache.CacheHelper;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.replication.BlobEvent;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
/**
 * Used to evaluate {@link BlobEvent}.
 *
 * Tests if a blob event matches the correct filter.
 */
public class FileListingFilter implements Predicate<BlobEvent>
{

  public static final String CACHE_NAME = "REPLICATION_FILE_LISTING_PATTERN_CACHE";

  private final ReplicationConnectionManager replicationConnectionManager;

  private final CacheHelper cacheHelper;

  /**
   * Stays null until a connection with regexes is tested, then set once by
   * maybeCreatePatternCache.
   */
  private Cache<String, Pattern> patternCache;

  @Inject
  public FileListingFilter(final ReplicationConnectionManager replicationConnectionManager,
                           final CacheHelper cacheHelper) {
    this.replicationConnectionManager = checkNotNull(replicationConnectionManager);
    this.cacheHelper = checkNotNull(cacheHelper);
  }

  @Override
  public boolean test(final BlobEvent blobEvent) {
    ReplicationConnection replicationConnection = replicationConnectionManager
        .getById(blobEvent.getReplicationConnectionId()).orElse(null);
    if (replicationConnection == null) {
      return false;
    }

    List<String> regexes = replicationConnection.getContentRegexes();
    if (regexes == null || regexes.isEmpty()) {
      return true;
    }

    // optimise operation only to create the pattern cache if regexes have been configured
    maybeCreatePatternCache();
    // anyMatch stops at the first regex that matches. matches() needs the whole asset path to
    // match, so the regex .*\.jar accepts lib/a.jar but not lib/a.jar.sha1.
    return regexes.stream()
        .anyMatch(regex -> filterBlobEventWithRegex(blobEvent, regex));
  }

  private boolean filterBlobEventWithRegex(final BlobEvent blobEvent, final String regex) {
    // A miss, for a regex never seen or one that has expired, compiles and stores the pattern. An
    // invalid regex makes Pattern.compile throw PatternSyntaxException out of test.
    Pattern pattern = patternCache.get(regex);
    if (pattern != null) {
      return pattern.matcher(blobEvent.getAssetPath()).matches();
    }
    else {
      pattern = Pattern.compile(regex);
      patternCache.put(regex, pattern);
      return pattern.matcher(blobEvent.getAssetPath()).matches();
    }
  }

  private void maybeCreatePatternCache() {
    if (patternCache == null) {
      // Store-by-reference keeps the compiled Pattern objects as they are instead of copying them,
      // and access-based expiry removes a pattern five minutes after it was last used.
      MutableConfiguration<String, Pattern> config = new MutableConfiguration<String, Pattern>()
          .setStoreByValue(false)
          .setExpiryPolicyFactory(AccessedExpiryPolicy.factoryOf(Duration.FIVE_MINUTES))
          .setManagementEnabled(true)
          .setStatisticsEnabled(true);

      patternCache = cacheHelper.maybeCreateCache(CACHE_NAME, config);
    }
  }
}
