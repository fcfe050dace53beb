package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Compares replica sync configuration between versions of a record type. The one-argument
 * isReplicaConfigurationCurrent works from the undeployed-free version and can throw
 * InsufficientPrivilegesException; the two-argument overload takes both versions and declares no
 * checked exception. validateReplicaConfigurationIsCurrent returns void, so a mismatch can only be
 * reported by throwing. requiresFreshReplicaBuild counts relationship changes.
 */
public interface RecordReplicaConfigurationComparator {

    /**
     * Verifies that the underlying unchanged and deployed versions of a given Record Type
     * share the same underlying replica configuration.
     * 
     * @apiNote Checks both the current default replica sync configuration and
     *          all relevant Related Record dependencies for all of the replica sync relevant parameters
     * 
     * @param recordTypeDef - the record type *without* undeployed changes
     * @return If the record type's replica sync and related record dependency configuration 
     *         matches for both it's current version and draft prefixed version
     * @throws InsufficientPrivilegesException when the user calling this method does not have access to 
     *         all related record types of this record defined in its draft relationship.
     */
    boolean isReplicaConfigurationCurrent(SupportsReadOnlyReplicatedRecordType recordTypeDef) throws InsufficientPrivilegesException;

    /**
     * Verifies that the two versions of a given Record Type share the same underlying replica configuration.
     * <strong>This expects both versions of the given record type to be sync'd with the replica at the same time.</strong>
     * 
     * @param recordTypeDef
     * @param draftPrefixedRecordTypeDef
     * @return If identical replica sync parameters have been set
     */
    boolean isReplicaConfigurationCurrent(SupportsReadOnlyReplicatedRecordType recordTypeDef, SupportsReadOnlyReplicatedRecordType draftPrefixedRecordTypeDef);

    /**
     * Used to validate that the underlying replica configuration of a Record Type has not changed since it was
     * loaded into the replicaDataSource. The validation runs as the system if a Job Context is provided.
     * 
     * @param recordTypeDef at the time of loading into replica
     * @param context to use when reviewing the record type's relationships for any changes to their replica configurations
     * @throws InsufficientPrivilegesException If the JobContext of this validation does not have the necessary privileges
     */
    void validateReplicaConfigurationIsCurrent(SupportsReadOnlyReplicatedRecordType recordTypeDef, ReplicaLoadContext context) throws InsufficientPrivilegesException;

    /**
     * Checks to see if the addition, modification, or removal of relationships in a record type's definition requires a fresh replica build. 
     *     
     * @param currentRecordTypeDef Current version of the record type definition 
     * @param desiredRecordTypeDef The potential version (e.g. draft save) to compare against
     * @return True if either record type has replica sync parameters that are different or if any relationship sync strategy is no sync scenario involving
     * a relationship to be added, modified, or removed from the current record definition.
     */
    boolean requiresFreshReplicaBuild(SupportsReadOnlyReplicatedRecordType currentRecordTypeDef, SupportsReadOnlyReplicatedRecordType desiredRecordTypeDef);
}
