/*
 * Switches replication on and off as a capability. Activation enables the blob metadata storage
 * and the blob store status manager, then starts the file listing watcher. Passivation clears the
 * same flags, stops the watcher and, when the server is active, runs ReplicationCleanup to delete
 * all replication state. The capability stays passive while capabilities are being updated. The
 * nested Descriptor exposes it with no form fields and gives the same irreversible-removal warning
 * for both disabling and deleting.
 */
package com.telralix.nexus.replication.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.replication.FileListingWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.capability.CapabilityConfigurationSupport;
import org.sonatype.nexus.capability.CapabilityDescriptorSupport;
import org.sonatype.nexus.capability.CapabilitySupport;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.capability.Tag;
import org.sonatype.nexus.capability.Taggable;
import org.sonatype.nexus.capability.condition.NexusConditions;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.FormField;

/**
 * Replication {@link Capability} implementation.
 *
 */
@Named(ReplicationCapability.TYPE_ID)
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationCapability
        extends CapabilitySupport<ReplicationCapability.Configuration>
{
    public static final String TYPE_ID = "replication";

    public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

    /**
     * Shared with the status manager, and both are switched together in onActivate and
     * onPassivate.
     */
    private final ReplicationBlobMetadataStorageImpl replicationBlobMetadataStorageImpl;

    private final ReplicationBlobStoreStatusManagerImpl replicationBlobStoreStatusManagerImpl;

    private final FileListingWatcher fileListingWatcher;

    private final ReplicationCleanup replicationCleanup;

    private final Condition nexusActiveCondition;

    /**
     * Becomes true only as the last step of onActivate, so a failed watcher start leaves it false.
     * onPassivate clears it before anything else.
     */
    private boolean enabled = false;

    @Inject
    public ReplicationCapability(
            final ReplicationBlobMetadataStorageImpl replicationBlobMetadataStorageImpl,
            final ReplicationBlobStoreStatusManagerImpl replicationBlobStoreStatusManagerImpl,
            final FileListingWatcher fileListingWatcher,
            final ReplicationCleanup replicationCleanup,
            final NexusConditions nexusConditions)
    {
        this.replicationBlobMetadataStorageImpl = Preconditions.checkNotNull(replicationBlobMetadataStorageImpl);
        this.replicationBlobStoreStatusManagerImpl = Preconditions.checkNotNull(replicationBlobStoreStatusManagerImpl);
        this.fileListingWatcher = Preconditions.checkNotNull(fileListingWatcher);
        this.replicationCleanup = Preconditions.checkNotNull(replicationCleanup);
        // Only the active condition is kept from NexusConditions, and it is checked at each
        // passivation.
        this.nexusActiveCondition = Preconditions.checkNotNull(nexusConditions).active();
    }

    @Override
    protected Configuration createConfig(final Map<String, String> properties) {
        return new Configuration(properties);
    }

    @Override
    @Nullable
    protected String renderDescription() {
        // The description follows the capability context's active state, not the enabled field.
        if (context().isActive()) {
            return messages.enabled();
        }

        return messages.disabled();
    }

    @Override
    public Condition activationCondition() {
        // Keeps the capability passive while capabilities are being updated, so onActivate runs
        // only once that condition is satisfied.
        return conditions().capabilities().passivateCapabilityDuringUpdate();
    }

    @Override
    protected void onActivate(final Configuration config) {
        replicationBlobMetadataStorageImpl.setEnabled(true);
        replicationBlobStoreStatusManagerImpl.setEnabled(true);

        // A watcher that is already running is not started a second time.
        if(!fileListingWatcher.isStarted()) {
            try {
                fileListingWatcher.start();
            }
            catch (Exception e) {
                log.error("Failed to start the FileListingWatcher", e);
                // Rethrown unchecked after logging. At this point the two components' flags are
                // already true while enabled stays false.
                throw new RuntimeException(e);
            }
        }
        enabled = true;
    }

    @Override
    protected void onPassivate(final Configuration config) {
        enabled = false;
        // Flags are cleared before the watcher stops, in the same order activation set them.
        replicationBlobMetadataStorageImpl.setEnabled(false);
        replicationBlobStoreStatusManagerImpl.setEnabled(false);

        if(fileListingWatcher.isStarted()) {
            try {
                fileListingWatcher.stop();
            }
            catch (Exception e) {
                log.error("Failed to stop the FileListingWatcher", e);
                throw new RuntimeException(e);
            }
        }

        // When the server is not active, cleanup is skipped and the connections, file listings,
        // lock files, sync logs and queues stay in place.
        if (nexusActiveCondition.isSatisfied()) {
            replicationCleanup.run();
        }
    }

    private interface Messages
            extends MessageBundle
    {
        @DefaultMessage("Replication")
        String name();

        @DefaultMessage("Replication")
        String category();

        @DefaultMessage("Disabled")
        String disabled();

        @DefaultMessage("Enabled")
        String enabled();

        /**
         * This text is returned for both the disable and the delete warning, because passivation
         * runs ReplicationCleanup.
         */
        @DefaultMessage("You are about to disable replication. " +
                "This will permanently remove all replication configurations. " +
                "This action cannot be undone. " +
                "Do you want to proceed?")
        String disableWarningMessage();
    }

    static final Messages messages =
            I18N.create(Messages.class);

    public static Messages getMessages() {
        return messages;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static class Configuration
            extends CapabilityConfigurationSupport
    {
        /**
         * The properties are ignored because the capability has no settings.
         */
        public Configuration(final Map<String, String> properties) {
            // no op
        }
    }

    /**
     * Descriptor.
     *
     */
    @Named(TYPE_ID)
    @Singleton
    @FeatureFlag(name = "nexus.replication.v1.enabled")
    @AvailabilityVersion(from = "1.0")
    public static class Descriptor
            extends CapabilityDescriptorSupport<Configuration>
            implements Taggable
    {
        public Descriptor() {
            // Exposed and not hidden, so the capability can be chosen and shown.
            setExposed(true);
            setHidden(false);
        }

        @Override
        public CapabilityType type() {
            return TYPE;
        }

        @Override
        public String name() {
            return getMessages().name();
        }

        @Override
        public List<FormField> formFields() {
            // A new empty list on each call, because there is nothing to configure.
            return new ArrayList<>();
        }

        @Override
        protected String renderAbout() {
            return render("replication-about.vm");
        }

        @Override
        public Set<Tag> getTags() {
            // One category tag, taken from the bundle's "Replication" text.
            return new HashSet<>(Collections.singletonList(Tag.categoryTag(getMessages().category())));
        }

        @Nullable
        @Override
        public String getDisableWarningMessage() {
            return messages.disableWarningMessage();
        }

        @Nullable
        @Override
        public String getDeleteWarningMessage() {
            return messages.disableWarningMessage();
        }
    }
}
