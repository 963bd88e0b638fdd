// Stand-in for the host: one audit record.
package org.sonatype.nexus.audit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Has no timestamp, node id or initiator, unlike the Nexus audit record.
 */
public class AuditData
{
  private String domain;

  private String type;

  private String context;

  private final Map<String, Object> attributes = new LinkedHashMap<>();

  public String getDomain() {
    return domain;
  }

  public void setDomain(final String domain) {
    this.domain = domain;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public String getContext() {
    return context;
  }

  public void setContext(final String context) {
    this.context = context;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return "AuditData{domain=" + domain + ", type=" + type + ", context=" + context + ", attributes=" + attributes + "}";
  }
}
