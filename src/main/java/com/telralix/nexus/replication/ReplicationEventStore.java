package com.telralix.nexus.replication;

import com.telralix.nexus.replication.db.model.ReplicationEvent;

import java.util.List;

/**
 * Stores replication events pending replication
 */
public interface ReplicationEventStore
{

    /**
     * Store a new replication event
     *
     * @param event replication event to store
     */
    void create(ReplicationEvent event);

    /**
     * Update a replication event
     *
     * @param event updated replication event to store
     */
    void update(ReplicationEvent event);

    /**
     * Delete a list of replication events.
     *
     * @param items to delete
     * @return true if deleted
     */
    boolean delete(List<ReplicationEvent> items);

    /**
     * Gets the next batch of replication events to replicate
     *
     * @return a list of replication events
     */
    List<ReplicationEvent> nextBatch();
}
