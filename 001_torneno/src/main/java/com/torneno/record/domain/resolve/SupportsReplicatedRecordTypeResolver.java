package com.torneno.record.domain.resolve;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.supply.EvaluatedDefaultFiltersSupplier;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;

import java.util.List;

/**
 * Resolves supports-replicated record types into read-only definitions and their relationship
 * infos. The two getRecordRelationshipInfos overloads take the same inputs except the
 * EvaluatedDefaultFiltersSupplier, and per the contract default values are only evaluated when the
 * list holds a default filter. Both take the relationship service as an argument rather than
 * holding one, so each call decides which service answers. getRestrictedInfo widens the result to
 * relationships without top nodes.
 */
public interface SupportsReplicatedRecordTypeResolver {
  /**
   * Builds a record type definition for both top-level and because-sync record
   * types.
   * 
   * This may include re-fetching data from the source records or even calling to
   * other record types.
   * 
   * @param uuid UUID of the record type to fetch
   * @return fully-resolved record definition
   * @throws InsufficientPrivilegesException
   * @throws ObjectNotFoundException
   */
  public SupportsReadOnlyReplicatedRecordType getResolvedRecordTypeDefinition(String uuid)
      throws InsufficientPrivilegesException, ObjectNotFoundException;

  /**
   * Returns record relationship info for a record type
   * 
   * Generates the default filters when the object was built using the
   * RecordTypeDefinitionBundle If the record type is a non-denormalized because
   * sync query, only the relationships for the fields the because sync record is
   * sourced from are returned
   * 
   * @param recordTypeDef
   * @param recordPropertyQueryInfo
   * @param recordRelationshipService
   * @param getRestrictedInfo if true, also retrieve restricted relationships
   *        (i.e. relationships without top nodes)
   * @return record relationship info for the record
   */
  public List<RecordRelationshipInfo> getRecordRelationshipInfos(
      SupportsReadOnlyReplicatedRecordType recordTypeDef,
      RecordPropertyQueryInfo recordPropertyQueryInfo,
      RecordRelationshipService recordRelationshipService,
      boolean getRestrictedInfo);

  /** The name RecordRelationshipQueryInfoMergerImpl uses for the four-argument form above. */
  default List<RecordRelationshipInfo> getRecordRelationshipInfosWithProperty(
      SupportsReadOnlyReplicatedRecordType recordTypeDef,
      RecordPropertyQueryInfo recordPropertyQueryInfo,
      RecordRelationshipService recordRelationshipService,
      boolean getRestrictedInfo) {
    return getRecordRelationshipInfos(recordTypeDef, recordPropertyQueryInfo, recordRelationshipService, getRestrictedInfo);
  }

  /**
   * Returns record relationship info for a record type.
   * 
   * This will generate the default filters if the object was built using the
   * RecordTypeDefinitionBundle.
   * 
   * If the record type is a non-denormalized because sync query, only the
   * relationships for the fields the because sync record is sourced from are
   * returned.
   * 
   * @param recordTypeDef
   * @param recordPropertyQueryInfo
   * @param recordRelationshipService
   * @param getRestrictedInfo if true, also retrieve restricted relationships
   *        (i.e. relationships without top nodes)
   * @param defaultValuesSupplier
   * @return record relationship info for the record. Default values will only be
   *         evaluated if there is a default filter in the relationship info list.
   */
  public List<RecordRelationshipInfo> getRecordRelationshipInfos(
      SupportsReadOnlyReplicatedRecordType recordTypeDef,
      RecordPropertyQueryInfo recordPropertyQueryInfo,
      RecordRelationshipService recordRelationshipService,
      boolean getRestrictedInfo,
      EvaluatedDefaultFiltersSupplier defaultValuesSupplier);
}
