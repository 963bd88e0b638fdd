// Stand-in for the host: where audit records go.
package org.sonatype.nexus.audit;

public interface AuditRecorder
{
  boolean isEnabled();

  void record(AuditData data);
}
