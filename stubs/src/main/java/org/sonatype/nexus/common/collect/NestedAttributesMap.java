// Stand-in for the host: a named map of attributes whose map values are nested child maps.
package org.sonatype.nexus.common.collect;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class NestedAttributesMap
    implements Iterable<Entry<String, Object>>
{
  private final String key;

  private final Map<String, Object> backing;

  public NestedAttributesMap(final String key, final Map<String, Object> backing) {
    this.key = checkNotNull(key);
    this.backing = checkNotNull(backing);
  }

  public Map<String, Object> getBackingMap() {
    return backing;
  }

  public Object get(final String name) {
    return backing.get(name);
  }

  public <T> T get(final String name, final Class<T> type) {
    return type.cast(backing.get(name));
  }

  @SuppressWarnings("unchecked")
  public <T> T get(final String name, final T defaultValue) {
    Object value = backing.get(name);
    return value == null ? defaultValue : (T) value;
  }

  public <T> T get(final String name, final Class<T> type, final T defaultValue) {
    T value = get(name, type);
    return value == null ? defaultValue : value;
  }

  /**
   * Returns the value, failing if there is none.
   */
  public Object require(final String name) {
    Object value = backing.get(name);
    checkState(value != null, "Missing: %s.%s", key, name);
    return value;
  }

  public Object set(final String name, final Object value) {
    return value == null ? backing.remove(name) : backing.put(name, value);
  }

  public Object remove(final String name) {
    return backing.remove(name);
  }

  /**
   * Returns the child map under the name, creating an empty one if absent.
   */
  @SuppressWarnings("unchecked")
  public NestedAttributesMap child(final String name) {
    Object value = backing.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
    checkState(value instanceof Map, "%s.%s is not a map: %s", key, name, value);
    return new NestedAttributesMap(key + "." + name, (Map<String, Object>) value);
  }

  @Override
  public Iterator<Entry<String, Object>> iterator() {
    return backing.entrySet().iterator();
  }

  @Override
  public String toString() {
    return key + backing;
  }
}
