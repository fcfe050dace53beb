package com.torneno.record.relatedrecords.service;

import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.ResolvedRecordRelationships;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.supply.EvaluatedDefaultFiltersSupplier;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.data.RelatedRecordReferenceData;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;

import java.util.List;

/**
 * Service layer for running queries against Relationships on a record type
 */
public interface RecordRelationshipService {

  /**
   * Retrieves a relationship in a set of relationships on the record type
   * if available and if it exists on the record type
   *
   * @param recordType the record with the relationship we want to find
   * @throws InvalidRelationshipException if this relationship does not exist
   * on the record type
   */
  ReadOnlyRecordRelationship getRelationshipFromDefinitionByUuid(
      SupportsReadOnlyReplicatedRecordType recordType,
      String relationshipUuid)
      throws InvalidRelationshipException;

  /**
   * Retrieves all relevant relationship information for relationships
   * included in the desired path
   *
   * @param relationshipUuidPath uuidPath of relationships to follow starting at the record type
   * @param recordType the starting record of whose relationship we are interested in
   * @param recordTypeResolver for resolving replicated record types
   *
   * @return list of relationship information
   * @throws InvalidTargetRecordTypeException if target record type linked by a
   * relationship in the path has been removed or its linked data type has been deprecated
   * @throws InvalidRelationshipException if a relationship in the uuid path
   * does not exist on the record type
   */
  List<RecordRelationshipInfo> getRelationshipInfoPathWithResolver(
      List<String> relationshipUuidPath,
      SupportsReadOnlyReplicatedRecordType recordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException;

  /**
   * Retrieves all relevant relationship information for relationships
   * included in the desired path
   *
   * @param relationshipUuidPath uuidPath of relationships to follow starting at the record type
   * @param recordType the starting record of whose relationship we are interested in
   * @param recordTypeResolver for resolving replicated record types
   * @param defaultFilters the default filters for the source record field
   *
   * @return list of relationship information
   * @throws InvalidTargetRecordTypeException if target record type linked by a
   * relationship in the path has been removed or its linked data type has been deprecated
   * @throws InvalidRelationshipException if a relationship in the uuid path
   * does not exist on the record type
   */
  List<RecordRelationshipInfo> getRelationshipInfoPathWithResolver(
      List<String> relationshipUuidPath,
      SupportsReadOnlyReplicatedRecordType recordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      EvaluatedDefaultFiltersSupplier defaultFilters)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException;

  /**
   * Retrieves all relevant relationship information for relationships
   * included in the desired path
   *
   * @param relationshipUuidPath uuidPath of relationships to follow starting at the record type
   * @param recordType the starting record of whose relationship we are interested in
   *
   * @return list of relationship information
   * @throws InvalidTargetRecordTypeException if target record type linked by a
   * relationship in the path has been removed or its linked data type has been deprecated
   * @throws InvalidRelationshipException if a relationship in the uuid path
   * does not exist on the record type or on a relationship's underlying record type
   */
  List<RecordRelationshipInfo> getRelationshipInfoPath(
      List<String> relationshipUuidPath,
      SupportsReadOnlyReplicatedRecordType recordType)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException;

  /**
   * Retrieves information about record types and their relationships
   * in the given path
   *
   * @param relationshipUuidPath uuidPath of relationships to follow starting at the record type
   * @param recordType the starting record type to get relationship hierarchy information about
   * @param recordTypeResolver for resolving replicated record types
   *
   * @return ResolvedRecordRelationships describing the information about the record types
   * @throws InvalidRelationshipException if a relationship in the uuid path
   * does not exist on the record type
   * @throws InvalidTargetRecordTypeException If target record type is not found
   * or deprecated
   */
  ResolvedRecordRelationships getResolvedRecordRelationshipsWithResolver(
      List<String> relationshipUuidPath, SupportsReadOnlyReplicatedRecordType recordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver)
      throws InvalidRelationshipException, InvalidTargetRecordTypeException;

  /**
   * Retrieves information about record types and their relationships
   * in the given path
   *
   * @param relationshipUuidPath uuidPath of relationships to follow starting at the record type
   * @param recordType the starting record type to get relationship hierarchy information about
   * @param recordTypeResolver for resolving replicated record types
   * @param defaultFilters the default filters for the source record field
   *
   * @return ResolvedRecordRelationships describing the information about the record types
   * @throws InvalidRelationshipException if a relationship in the uuid path
   * does not exist on the record type
   * @throws InvalidTargetRecordTypeException If target record type is not found
   * or deprecated
   */
  ResolvedRecordRelationships getResolvedRecordRelationshipsWithResolver(
          List<String> relationshipUuidPath, SupportsReadOnlyReplicatedRecordType recordType,
          SupportsReplicatedRecordTypeResolver recordTypeResolver,
          EvaluatedDefaultFiltersSupplier defaultFilters)
          throws InvalidRelationshipException, InvalidTargetRecordTypeException;

  /**
   * Retrieves information about record types and their relationships in the given path
   *
   * @param relationshipUuidPath uuidPath of relationships to follow starting at the record type
   * @param recordType the starting record type to get relationship hierarchy information about
   * @return ResolvedRecordRelationships describing the information about the record types
   * @throws InvalidRelationshipException if a relationship in the uuid path
   * does not exist on the record type or on a relationship's underlying record type
   * @throws InvalidTargetRecordTypeException If target record type is not found
   * or deprecated
   */
  ResolvedRecordRelationships getResolvedRecordRelationships(
      List<String> relationshipUuidPath,
      SupportsReadOnlyReplicatedRecordType recordType)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException;

  /**
   * Returns information about the destination Source Record Type and the subset fields to view
   * when performing a lookup
   *
   * @param relationshipUuidPath uuidPath of relationships to follow starting at the record type
   * @param recordType the starting record type to get relationship hierarchy information about
   * @return RelatedRecordReferenceData relevant data about the details of the destination record
   * type's subset of fields
   * @throws InvalidRelationshipException if a relationship in the uuid path
   * does not exist on the record type or on a relationship's underlying record type
   * @throws InvalidTargetRecordTypeException If target record type is not found
   * or deprecated
   */
  RelatedRecordReferenceData getRelatedRecordReferenceData(
      List<String> relationshipUuidPath,
      SupportsReadOnlyReplicatedRecordType recordType)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException;
  
  /**
   * Returns information about the destination Source Record Type and the subset fields to view
   * when performing a lookup
   *
   * @param relationshipUuidPath uuidPath of relationships to follow starting at the record type
   * @param recordType the starting record type to get relationship hierarchy information about
   * @param recordTypeResolver for resolving replicated record types
   * @return RelatedRecordReferenceData relevant data about the details of the destination record
   * type's subset of fields
   * @throws InvalidRelationshipException if a relationship in the uuid path
   * does not exist on the record type or on a relationship's underlying record type
   * @throws InvalidTargetRecordTypeException If target record type is not found
   * or deprecated
   */
  RelatedRecordReferenceData getRelatedRecordReferenceDataWithResolver(
      List<String> relationshipUuidPath, SupportsReadOnlyReplicatedRecordType recordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException;

  /**
   * Gets the related record type given a relationship path and sourceRecordType
   *
   * @param relationshipUuidPath uuidPath of relationships to follow starting at the record type
   * @param recordType the starting record type
   * @param recordTypeResolver for resolving replicated record types
   * @return the destination record type
   * @throws InvalidTargetRecordTypeException If target record type is not found
   * @throws InvalidRelationshipException if a relationship in the uuid path
   * does not exist on the record type or on a relationship's underlying record type
   */
  SupportsReadOnlyReplicatedRecordType getRelatedRecordType(
      List<String> relationshipUuidPath,
      SupportsReadOnlyReplicatedRecordType recordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException;
}
