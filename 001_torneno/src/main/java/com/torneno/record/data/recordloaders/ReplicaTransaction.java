package com.torneno.record.data.recordloaders;

import com.torneno.record.data.query.Batch;
import com.torneno.record.domain.ReadOnlyRecordReplicaAttributesMetadata;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.replica.RecordReplicaStatus;

import java.util.List;
import java.util.Set;

/**
 * Interface for writing records
 *
 * In general, {@link ReplicaTransaction} would concerned with actually writing the data. For operations that
 * retrieve data for writing, see {@link RecordReplicaLoadOperationSupport}.
 *
 * @param <T> The type of the target data source we're writing to.
 */
public interface ReplicaTransaction<T> {
    /**
     * Executes an update query to apply the given status and data to rows with the given IDs.
     *
     * @param replicaAttrsMetadata metadata corresponding to the attributes of a Record type
     * @param recordTypeMetadata used to identify the type and schema of the data being updated
     * @param replicatedBatch data to be applied
     * @param updatedIds IDs of the records that will be updated
     * @param replicationStatus the status to be applied to each updated ID's row
     */
    ReplicaTransaction<T> update(final ReadOnlyRecordReplicaAttributesMetadata replicaAttrsMetadata,
                                 final SupportsReadOnlyReplicatedRecordType recordTypeMetadata,
                                 final Batch replicatedBatch,
                                 final Set<Object> updatedIds,
                                 final RecordReplicaStatus replicationStatus);

    /**
     * Deletes rows of given IDs and flags all their column data (not within the given {@code linkingColumns}) as
     * corresponding to a deleted row
     * @param linkingColumns the list of name of all the columns whose values needs to be preserved
     * @param primaryKeys the primary keys of the rows that have to be flagged as deleted
     */
    ReplicaTransaction<T> delete(final List<String> linkingColumns, final Set<Object> primaryKeys);

    /**
     * Updates the shadow and live table's data with the supplied data within the transaction.
     *
     * @param recordType The record data type being updated
     * @param replicaMetadata The replica metadata for the record type
     * @param batch The data being updated
     * @param fieldsWrittenOrNulled All the fields that have been modified explicitly either by being set to a non-null value or explicitly
     *                              being set to null.
     */
    ReplicaTransaction<T> updateShadowAndLive(
        final SupportsReadOnlyReplicatedRecordType recordType,
        final ReadOnlyReplicaMetadata replicaMetadata,
        final Batch batch,
        final Set<Object> fieldsWrittenOrNulled);

    /**
     * Writes the given data into the replica with the replica's internal row data fields being flagged as "inserted"
     *
     * @param replicaAttrsMetadata the metadata used to map the attribute names to their column names.
     * @param batch batch of data to be written in replica
     */
    ReplicaTransaction<T> upsert(final ReadOnlyRecordReplicaAttributesMetadata replicaAttrsMetadata, final Batch batch);

    /**
     * Adds an entry in the running load detection table for the given metadata.
     *
     * @param metadata the replica metadata to add an entry for
     */
    ReplicaTransaction<T> addRunningLoadDetection(ReadOnlyReplicaMetadata metadata);

    /**
     * Adds the given primary keys to the updated primary keys table.
     *
     * @param recordName the unique record name the keys would correspond to
     * @param primaryKeys the primaryKeys to be added
     */
    ReplicaTransaction<T> addToUpdatedPrimaryKeys(final String recordName, final Set<Object> primaryKeys);

    /**
     * Commits the operations added to this transaction.
     *
     * @return the result of the commit
     */
    ReplicaCommitResultBase commit();
}
