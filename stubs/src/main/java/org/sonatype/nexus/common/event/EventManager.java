// Stand-in for the host: the host's event bus.
package org.sonatype.nexus.common.event;

public interface EventManager
{
  void register(Object handler);

  void unregister(Object handler);

  void post(Object event);
}
