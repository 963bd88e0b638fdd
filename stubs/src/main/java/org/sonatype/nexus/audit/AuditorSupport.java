// Stand-in for the host: base class of auditors, mapping event types to audit type names.
package org.sonatype.nexus.audit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Provider;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class AuditorSupport
    extends ComponentSupport
{
  private final Map<Class<?>, String> typeLabels = new ConcurrentHashMap<>();

  private Provider<AuditRecorder> auditRecorder;

  @Inject
  public void setAuditRecorder(final Provider<AuditRecorder> auditRecorder) {
    this.auditRecorder = checkNotNull(auditRecorder);
  }

  protected void registerType(final Class<?> type, final String label) {
    typeLabels.put(checkNotNull(type), checkNotNull(label));
  }

  /**
   * Returns the label registered for the type, or the type's simple name if none.
   */
  protected String type(final Class<?> type) {
    return typeLabels.getOrDefault(type, type.getSimpleName());
  }

  protected boolean isRecording() {
    return auditRecorder != null && auditRecorder.get().isEnabled();
  }

  protected void record(final AuditData data) {
    if (isRecording()) {
      auditRecorder.get().record(data);
    }
  }
}
