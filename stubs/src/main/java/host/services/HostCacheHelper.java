// Stand-in for the host: the host's JCache caches, from the Caffeine JCache provider.
package host.services;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.cache.CacheHelper;

@Named
@Singleton
public class HostCacheHelper
    implements CacheHelper
{
  private static final String PROVIDER = "com.github.benmanes.caffeine.jcache.spi.CaffeineCachingProvider";

  private CacheManager cacheManager;

  @Override
  public synchronized <K, V> Cache<K, V> maybeCreateCache(final String name, final MutableConfiguration<K, V> config) {
    if (cacheManager == null) {
      cacheManager = Caching.getCachingProvider(PROVIDER).getCacheManager();
    }
    Cache<K, V> cache = cacheManager.getCache(name, config.getKeyType(), config.getValueType());
    return cache != null ? cache : cacheManager.createCache(name, config);
  }
}
