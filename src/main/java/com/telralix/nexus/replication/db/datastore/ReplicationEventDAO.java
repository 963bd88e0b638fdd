package com.telralix.nexus.replication.db.datastore;

import com.telralix.nexus.replication.db.model.ReplicationEvent;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * DAO to store pending replication events to DB
 */
public interface ReplicationEventDAO
    extends DataAccess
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
    boolean delete(@Param("itemList") List<ReplicationEvent> items);

    /**
     * Retrieve the next batch of events
     *
     * @param batchSize maximum number of events to retrieve
     * @return a list of replication events
     */
    List<ReplicationEvent> fetchNextBatch(@Param("limit") int batchSize);

    /**
     * Marks the batch as inUse
     *
     * @param batch to mark
     * @return the number of rows updated
     */
    int markBatchInUse(@Param("batch") List<ReplicationEvent> batch);

    /**
     * Resets the inUse flag for all events
     *
     * @return the number of rows updated
     */
    int resetInUse();
}
