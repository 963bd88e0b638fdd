// Stand-in for the host: something that can be started and stopped.
package org.sonatype.goodies.lifecycle;

public interface Lifecycle
{
  void start() throws Exception;

  void stop() throws Exception;
}
