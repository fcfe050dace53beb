/*
 * Resolves the record type a semantic search runs against. It returns either the base record type
 * found by UUID or the record type reached by following a relationship path from it. The base type
 * is loaded read-only and must have replication enabled before any path is followed. Lookup and
 * relationship failures are rethrown wrapped in SemanticSearchRuntimeException.
 */
package com.torneno.record.query.semanticsearch;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchQueryValidationException;
import com.torneno.record.relatedrecords.data.RelatedRecordReferenceData;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;

public class SearchRecordTypeFetcher {

    private final ReplicatedRecordTypeLookup replicatedRecordTypeLookup;
    private final RelationshipServiceFactory relationshipServiceFactory;

    public SearchRecordTypeFetcher(ReplicatedRecordTypeLookup replicatedRecordTypeLookup, RelationshipServiceFactory relationshipServiceFactory) {
        this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
        this.relationshipServiceFactory = relationshipServiceFactory;
    }

    /**
     * Fetch the record type from the uuid and relationship path.
     * The last element in the relationship path must be a record type.
     * If no relationship path is supplied, the base record type is returned.
     */
    public SupportsReadOnlyReplicatedRecordType getRecordType(String baseRecordTypeUuid, List<String> relationshipPath) {
        // The base type is always resolved and validated first, so a path that starts from an
        // unsynced base fails before any relationship lookup.
        SupportsReadOnlyReplicatedRecordType baseRecordType = getRecordType(baseRecordTypeUuid);
        if (relationshipPath == null || relationshipPath.isEmpty()) {
            return baseRecordType;
        }
        // The relationship service is obtained from the factory on each call instead of being held
        // as a field.
        RecordRelationshipService recordRelationshipService = relationshipServiceFactory.get();
        RelatedRecordReferenceData relatedRecordReferenceData;
        try {
            //Note: if the relationship is invalid this will throw an InvalidRelationshipException
            relatedRecordReferenceData = recordRelationshipService.getRelatedRecordReferenceData(relationshipPath, baseRecordType);
        } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
            throw new SemanticSearchRuntimeException(e);
        }
        // For a path such as ["r1","r2"], the result is the record type at the end of the path,
        // not the base type.
        return relatedRecordReferenceData.getTargetRecordType();
    }


    public SupportsReadOnlyReplicatedRecordType getRecordType(String recordTypeUuid) {
        try {
            SupportsReadOnlyReplicatedRecordType recordType = replicatedRecordTypeLookup.getByUuid_readOnly(recordTypeUuid);
            // A record type whose replica is not enabled is rejected with
            // SEMANTIC_SEARCH_RECORD_TYPE_NOT_SYNCED.
            if (!recordType.getIsReplicaEnabled()) {
                throw new SemanticSearchQueryValidationException(ErrorCode.SEMANTIC_SEARCH_RECORD_TYPE_NOT_SYNCED);
            }
            return recordType;
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            throw new SemanticSearchRuntimeException(e);
        }
    }
}
