/*
 * Write-side version of the shared traversal validator. It approves every relationship, so the
 * base class's recursive validation walks every relationship reachable from a record type. Only
 * the base class's visited-UUID set stops that walk. A mutation count over the configured cap is
 * reported as a too-many-traversed-rows error that carries the cap.
 */
package com.torneno.record.service.mutate;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.service.error.RecordMutationValidationException;
import com.torneno.record.service.mutate.traversalpath.TraversalPath;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 *  Validates traversal paths of record writes, traversing every relationship.
 *
 *  It reports exceeding the cap of traversed rows.
 */
public class RecordWriteInputTraversalValidator extends RecordInputTraversalValidator {
  RecordWriteInputTraversalValidator(TraversalPath traversalPath, TraversalRecordTypeInfoLookup recordTypeInfoLookup, SyncConfig syncConfig, boolean enableUkFkCascadingRelationships) {
    super(traversalPath, recordTypeInfoLookup, syncConfig, enableUkFkCascadingRelationships);
  }

  @Override
  RecordMutationValidationException getMaxMutationsValidationException(int maxRowUpserts) {
    return new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INPUT_TOO_MANY_TRAVERSED_ROWS, maxRowUpserts);
  }

  @Override
  boolean shouldValidationTraverseRelationship(SupportsReadOnlyReplicatedRecordType sourceRecordType, ReadOnlyRecordRelationship relationship) {
    // Because this always returns true, validateRelationships never filters relationships here.
    // Cycles are still cut by the visited set.
    return true;
  }
}
