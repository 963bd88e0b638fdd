// Stand-in for the host: access to the host's JCache caches.
package org.sonatype.nexus.cache;

import javax.cache.Cache;
import javax.cache.configuration.MutableConfiguration;

public interface CacheHelper
{
  /**
   * Returns the named cache, creating it with the configuration if it does not exist yet.
   */
  <K, V> Cache<K, V> maybeCreateCache(String name, MutableConfiguration<K, V> config);
}
