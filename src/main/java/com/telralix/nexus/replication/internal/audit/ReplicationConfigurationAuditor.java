/*
 * Turns replication-connection lifecycle events into audit records in the "replication" domain.
 * The constructor links each event subclass to a type label. The subscribed handler builds an
 * AuditData with that label and uses the event's replication id as its context. For events that
 * carry a configuration, it also copies the connection's fields into the attributes.
 */
package com.telralix.nexus.replication.internal.audit;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.audit.AuditData;
import org.sonatype.nexus.audit.AuditorSupport;
import org.sonatype.nexus.common.event.EventAware;

@Singleton
@Named
public class ReplicationConfigurationAuditor
    extends AuditorSupport
    implements EventAware
{
  public static final String DOMAIN = "replication";

  public ReplicationConfigurationAuditor() {
    registerType(ReplicationConfigurationCreatedEvent.class, "created");
    registerType(ReplicationConfigurationDeletedEvent.class, "deleted");
    registerType(ReplicationConfigurationUpdatedEvent.class, "updated");
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final ReplicationConfigurationEvent event) {
    // When auditing is not recording, no audit data is built at all.
    if (isRecording()) {
      AuditData data = new AuditData();
      data.setDomain(DOMAIN);
      // type() returns the label registered in the constructor, for example "updated" for a
      // ReplicationConfigurationUpdatedEvent.
      data.setType(type(event.getClass()));
      data.setContext(event.getReplicationId());

      // A deleted event is built from an id alone, so its configuration is null and reading its
      // fields would throw.
      if (!(event instanceof ReplicationConfigurationDeletedEvent)) {
        ReplicationConnection configuration = event.getConfiguration();
        Map<String,Object> attributes = data.getAttributes();
        attributes.put("id", configuration.getId());
        attributes.put("name", configuration.getName());
        attributes.put("includeExistingContent", configuration.isIncludeExistingContent());
        attributes.put("contentRegexes", configuration.getContentRegexes());
        attributes.put("sourceRepositoryName", configuration.getSourceRepositoryName());
        attributes.put("destinationRepositoryName", configuration.getDestinationRepositoryName());
        attributes.put("destinationInstanceUrl", configuration.getDestinationInstanceUrl());
      }
      
      record(data);
    }
  }
}
