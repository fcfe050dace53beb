/*
 * Supplies record type definitions and relationship infos while a query is checked, keeping every
 * definition it fetches in a map owned by the instance. The relationship service is given this
 * resolver itself, so each record type it meets along a path is fetched through the same cache and
 * the same lookup. Checked relationship errors from the service come back either as a null list or
 * as a runtime invalid-field error carrying the query info.
 */
package com.torneno.record.domain.resolve;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.supply.EvaluatedDefaultFiltersSupplier;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves record types by uuid through the lookup, with the current user's privileges, and keeps
 * each one resolved for the life of the resolver (one query or one walk over relationships).
 * Relationship infos follow the relationship path of a query info: the path to the property, or
 * the whole query info when it names a relationship ({@link #getRecordRelationshipInfosWithProperty}).
 * A path whose target record type the user may not see gives null when restricted infos are
 * asked for; any other invalid path fails as an invalid query field.
 */
public class SupportsReplicatedRecordTypeResolverImpl implements SupportsReplicatedRecordTypeResolver {
  private final ReplicatedRecordTypeLookup lookup;
  /**
   * Cache from uuid to definition, filled by the seeding constructor and by each successful lookup
   * and never cleared, so a definition fetched once is reused for the rest of the resolver's life
   * even if the store changes meanwhile.
   */
  private final Map<String, SupportsReadOnlyReplicatedRecordType> resolved = new HashMap<>();

  public SupportsReplicatedRecordTypeResolverImpl(ReplicatedRecordTypeLookup lookup) {
    this.lookup = lookup;
  }

  /** A resolver that answers for the given record type with that definition itself. */
  public SupportsReplicatedRecordTypeResolverImpl(ReplicatedRecordTypeLookup lookup, SupportsReadOnlyReplicatedRecordType recordType) {
    this(lookup);
    // A null record type, or one without a uuid, seeds nothing, and the resolver then works like
    // the one-argument form.
    if (recordType != null && recordType.getUuid() != null) {
      resolved.put(recordType.getUuid(), recordType);
    }
  }

  @Override
  public SupportsReadOnlyReplicatedRecordType getResolvedRecordTypeDefinition(String uuid)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    SupportsReadOnlyReplicatedRecordType recordType = resolved.get(uuid);
    // On a miss the lookup runs; if it throws, nothing is stored and the next call for that uuid
    // tries the lookup again.
    if (recordType == null) {
      recordType = lookup.getByUuid_readOnly(uuid);
      resolved.put(uuid, recordType);
    }
    return recordType;
  }

  @Override
  public List<RecordRelationshipInfo> getRecordRelationshipInfos(SupportsReadOnlyReplicatedRecordType recordTypeDef,
      RecordPropertyQueryInfo recordPropertyQueryInfo, RecordRelationshipService recordRelationshipService,
      boolean getRestrictedInfo) {
    return getInfos(recordTypeDef, recordPropertyQueryInfo.getRelationshipPathToProperty(), recordPropertyQueryInfo,
        recordRelationshipService, getRestrictedInfo, null);
  }

  @Override
  public List<RecordRelationshipInfo> getRecordRelationshipInfos(SupportsReadOnlyReplicatedRecordType recordTypeDef,
      RecordPropertyQueryInfo recordPropertyQueryInfo, RecordRelationshipService recordRelationshipService,
      boolean getRestrictedInfo, EvaluatedDefaultFiltersSupplier defaultValuesSupplier) {
    return getInfos(recordTypeDef, recordPropertyQueryInfo.getRelationshipPathToProperty(), recordPropertyQueryInfo,
        recordRelationshipService, getRestrictedInfo, defaultValuesSupplier);
  }

  /** The infos of every relationship in the query info, its last element included. */
  @Override
  public List<RecordRelationshipInfo> getRecordRelationshipInfosWithProperty(SupportsReadOnlyReplicatedRecordType recordTypeDef,
      RecordPropertyQueryInfo recordPropertyQueryInfo, RecordRelationshipService recordRelationshipService,
      boolean getRestrictedInfo) {
    return getInfos(recordTypeDef, recordPropertyQueryInfo.getRelationshipPathWithProperty(), recordPropertyQueryInfo,
        recordRelationshipService, getRestrictedInfo, null);
  }

  private List<RecordRelationshipInfo> getInfos(SupportsReadOnlyReplicatedRecordType recordTypeDef, List<String> path,
      RecordPropertyQueryInfo queryInfo, RecordRelationshipService service, boolean getRestrictedInfo,
      EvaluatedDefaultFiltersSupplier defaultValuesSupplier) {
    try {
      // A null supplier picks the service overload without default filters, so the two public
      // getRecordRelationshipInfos forms differ only in whether the supplier is passed on.
      return defaultValuesSupplier == null
          ? service.getRelationshipInfoPathWithResolver(path, recordTypeDef, this)
          : service.getRelationshipInfoPathWithResolver(path, recordTypeDef, this, defaultValuesSupplier);
    } catch (InvalidTargetRecordTypeException e) {
      // Only a target hidden by privileges is softened, and only when asked: a path to a record
      // type the user cannot see gives null with getRestrictedInfo true but the invalid-field
      // error with false, so callers asking for restricted infos must handle a null list.
      if (getRestrictedInfo && e.getCause() instanceof InsufficientPrivilegesException) {
        return null;
      }
      throw new AppianRuntimeException(e, ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, queryInfo.getQueryInfo());
    } catch (InvalidRelationshipException e) {
      // A broken relationship is never softened, whatever getRestrictedInfo is.
      throw new AppianRuntimeException(e, ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, queryInfo.getQueryInfo());
    }
  }
}
