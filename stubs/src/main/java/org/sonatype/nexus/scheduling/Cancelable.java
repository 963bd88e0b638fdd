// Stand-in for the host: marks a task that the scheduler may cancel while it runs.
package org.sonatype.nexus.scheduling;

public interface Cancelable
{
  void cancel();
}
