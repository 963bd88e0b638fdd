// Stand-in for the host: a task's settings, kept as a string map with typed accessors.
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class TaskConfiguration
{
  public static final String ID_KEY = ".id";

  public static final String TYPE_ID_KEY = ".typeId";

  public static final String NAME_KEY = ".name";

  public static final String LOG_TASK_STATE_KEY = ".logTaskState";

  private final Map<String, String> map = new HashMap<>();

  public String getId() {
    return getString(ID_KEY);
  }

  public void setId(final String id) {
    setString(ID_KEY, id);
  }

  public String getTypeId() {
    return getString(TYPE_ID_KEY);
  }

  public void setTypeId(final String typeId) {
    setString(TYPE_ID_KEY, typeId);
  }

  public String getName() {
    return getString(NAME_KEY);
  }

  public void setName(final String name) {
    setString(NAME_KEY, name);
  }

  public boolean isLogTaskState() {
    return getBoolean(LOG_TASK_STATE_KEY, true);
  }

  public void setLogTaskState(final boolean logTaskState) {
    setBoolean(LOG_TASK_STATE_KEY, logTaskState);
  }

  @Nullable
  public String getString(final String key) {
    return map.get(key);
  }

  public void setString(final String key, @Nullable final String value) {
    if (value == null) {
      map.remove(key);
    }
    else {
      map.put(key, value);
    }
  }

  public boolean getBoolean(final String key, final boolean defaultValue) {
    String value = map.get(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public void setBoolean(final String key, final boolean value) {
    map.put(key, String.valueOf(value));
  }

  /**
   * A copy of all settings.
   */
  public Map<String, String> asMap() {
    return new HashMap<>(map);
  }

  @Override
  public String toString() {
    return map.toString();
  }
}
