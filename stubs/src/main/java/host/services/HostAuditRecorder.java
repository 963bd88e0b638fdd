// Stand-in for the host: audit records as JSON lines in <work>/log/audit.log; always enabled.
package host.services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.fasterxml.jackson.databind.ObjectMapper;
import host.HostConfig;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.sonatype.nexus.audit.AuditData;
import org.sonatype.nexus.audit.AuditRecorder;
import org.sonatype.nexus.common.node.NodeAccess;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class HostAuditRecorder
    implements AuditRecorder
{
  private final NodeAccess nodeAccess;

  private final File file;

  private final ObjectMapper objectMapper = new ObjectMapper();

  @Inject
  public HostAuditRecorder(final HostConfig config, final NodeAccess nodeAccess) {
    this.nodeAccess = checkNotNull(nodeAccess);
    this.file = new File(config.getWorkDirectory(), "log/audit.log");
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  /**
   * Appends one line: timestamp, node id, initiator (the subject on the thread, if any), domain, type, context and
   * attributes.
   */
  @Override
  public synchronized void record(final AuditData data) {
    Map<String, Object> line = new LinkedHashMap<>();
    line.put("timestamp", Instant.now().toString());
    line.put("nodeId", nodeAccess.getId());
    line.put("initiator", initiator());
    line.put("domain", data.getDomain());
    line.put("type", data.getType());
    line.put("context", data.getContext());
    line.put("attributes", data.getAttributes());
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file, true)) {
      out.write(objectMapper.writeValueAsBytes(line));
      out.write("\n".getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static String initiator() {
    Subject subject = ThreadContext.getSubject();
    return subject != null && subject.getPrincipal() != null ? subject.getPrincipal().toString() : "anonymous";
  }
}
