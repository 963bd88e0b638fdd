/*
 * Keeps a blob store's replication status as a string under the "status" key of the
 * configuration's "replication" attribute group, and converts it to and from the enum by constant
 * name. ReplicationCapability switches the enabled flag through setEnabled when it activates or
 * passivates. The flag decides whether initializeReplicationStatus records ATTRIBUTES_PRESENT or
 * ATTRIBUTES_MISSING.
 */
package com.telralix.nexus.replication.internal;

import javax.annotation.Priority;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.replication.ReplicationBlobStoreStatusManager;

@Singleton
@Named
@Priority(Integer.MAX_VALUE)
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationBlobStoreStatusManagerImpl implements ReplicationBlobStoreStatusManager {
    private static final String REPLICATION_CONFIG_KEY = "replication";

    private static final String REPLICATION_STATUS_KEY = "status";

    /**
     * Starts false, so a status initialized before the capability activates is ATTRIBUTES_MISSING.
     */
    private boolean enabled = false;

    @Override
    public BlobStoreReplicationStatus getReplicationStatus(final BlobStoreConfiguration configuration) {
        // An absent status reads as ATTRIBUTES_MISSING. A stored string that is not a constant
        // name makes valueOf throw IllegalArgumentException.
        return BlobStoreReplicationStatus.valueOf(configuration
                .attributes(REPLICATION_CONFIG_KEY)
                .get(REPLICATION_STATUS_KEY, String.class, "ATTRIBUTES_MISSING"));
    }

    public void initializeReplicationStatus(final BlobStoreConfiguration configuration) {
        final BlobStoreReplicationStatus replicationStatus =
                enabled ? BlobStoreReplicationStatus.ATTRIBUTES_PRESENT : BlobStoreReplicationStatus.ATTRIBUTES_MISSING;
        configuration
                .attributes(REPLICATION_CONFIG_KEY)
                .set(REPLICATION_STATUS_KEY, replicationStatus.toString());
    }

    @Override
    public void setReplicationStatus(final BlobStoreConfiguration configuration, final BlobStoreReplicationStatus status) {
        // Overwrites the stored value no matter what the enabled flag is.
        configuration
                .attributes(REPLICATION_CONFIG_KEY)
                .set(REPLICATION_STATUS_KEY, status.toString());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
