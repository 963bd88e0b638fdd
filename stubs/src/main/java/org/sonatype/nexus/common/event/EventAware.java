// Stand-in for the host: marks a bean the host registers on its event bus at start.
package org.sonatype.nexus.common.event;

public interface EventAware
{
  /**
   * Marks a subscriber whose events are delivered on an executor instead of the posting thread.
   */
  interface Asynchronous
  {
  }
}
