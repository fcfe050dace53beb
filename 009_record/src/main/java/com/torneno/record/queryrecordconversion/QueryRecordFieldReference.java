/*
 * Leaf node of the expression tree standing for one record field, which may be reached through a
 * relationship path. setData checks privileges and the one-to-many rule, resolves the path to its
 * final target type, checks field security, and notes whether the field is a query-time custom
 * field. Privilege failures are recorded in queryRecordNodeStatus instead of being thrown.
 * buildQueryFunctionWithFilters validates again and returns one of three things: a ColumnRef, a
 * related property, or the nested custom-field function, wrapped when a path exists. setData must
 * run first, since every other method reads the fields it sets.
 */
package com.torneno.record.queryrecordconversion;

import com.appian.data.client.api.query.ColumnRef;
import com.appian.data.client.api.query.Query;
import com.torneno.common.query.AggregationFilter;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.core.expr.portable.cdt.RecordFieldTemplateType;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.record.customfields.CustomFieldInsufficientPrivilegesException;
import com.torneno.record.customfields.CustomFieldInsufficientRecordFieldSecurityPrivilegesException;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.query.AdsRelatedPropertyBuilder;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.queryrecordconversion.exceptions.CustomFieldQueryException;
import com.torneno.record.queryrecordconversion.exceptions.nodestatus.FieldSecurityStatus;
import com.torneno.record.queryrecordconversion.exceptions.nodestatus.ObjectSecurityStatus;
import com.torneno.record.queryrecordconversion.exceptions.nodestatus.QueryRecordNodeStatus;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.cognitect.transit.Keyword;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.CheckReturnValue;

import org.apache.log4j.Logger;

/**
 * This class represents a field reference node within a query record expr tree.
 * The class provides lots of functionality but the two main methods for use are
 * setData() and buildQueryFunction().
 *
 * setData() allows the node to set all the data needed to validate the node before using it
 *
 * buildQueryFunction() allows the object to be converted into Ads data structures to allow it be added to a query.
 */
public class QueryRecordFieldReference extends QueryRecordLeafNode {


  private static final Logger LOG = Logger.getLogger(QueryRecordFieldReference.class);
  private RecordField recordField;
  /**
   * Empty when the field sits on the base type; otherwise holds the relationship hops in order,
   * and the last hop's target is targetRecordType.
   */
  private Optional<List<RecordRelationshipInfo>> recordRelationshipInfoList;
  private SupportsReadOnlyReplicatedRecordType baseRecordType; // TODO look into changing the name of this to indicate that it is not necessarily the base record type
  /**
   * Stays null when the field has no relationship path.
   */
  private SupportsReadOnlyReplicatedRecordType targetRecordType;
  /**
   * Selects the nested-evaluator branch in building and in the permission check.
   */
  private boolean isQTCF = false; // calculated in setData

  public QueryRecordFieldReference(
      QueryRecordConversionServices queryRecordConversionServices,
      QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
    super(queryRecordConversionServices, queryRecordExprTreeConversionParams);
  }

  @VisibleForTesting
  RecordField getRecordField() {
    return recordField;
  }

  @VisibleForTesting
  Optional<List<RecordRelationshipInfo>> getRecordRelationshipInfoList() {
    return recordRelationshipInfoList;
  }

  @VisibleForTesting
  boolean getIsQueryTimeCustomField() {
    return isQTCF;
  }

  @Override
  public Object buildQueryFunction(AdsFilterService adsFilterService) {
    // With an empty filter list, a related field takes the getAdsRelatedProp route rather than the
    // aggregation route.
    return buildQueryFunctionWithFilters(adsFilterService, Collections.emptyList());
  }

  @Override
  public Object buildQueryFunctionWithFilters(AdsFilterService adsFilterService, List<AggregationFilter> aggregationFilters) {
    // A field reached through a path is looked up on the path's final type; otherwise it is looked
    // up on the base type.
    SupportsReadOnlyReplicatedRecordType recordTypeToSearch = recordRelationshipInfoList.isPresent() ? targetRecordType : baseRecordType;
    // Validation repeats here because setData records some failures in the node status instead of
    // throwing.
    throwErrorIfFieldInvalid(recordTypeToSearch);

    if (isQTCF) {
      // The custom field's own expression is converted recursively, carrying the current params so
      // nesting depth and circular-reference tracking continue.
      NestedCustomFieldEvaluator nestedCustomFieldEvaluator = new NestedCustomFieldEvaluator(recordTypeToSearch, queryRecordConversionServices);
      Object nestedCustomFieldAdsFunction = nestedCustomFieldEvaluator.getNestedCustomFieldFunction(adsFilterService, recordField,
          queryRecordExprTreeConversionParams);
      // The lambda ignores its argument and returns the already built nested function, which the
      // builder places at the end of the path.
      return recordRelationshipInfoList.isPresent() ?
          getRelatedPropWithFilters(aggregationFilters, targetRecordType -> nestedCustomFieldAdsFunction) :
          nestedCustomFieldAdsFunction;
    }

    if (recordRelationshipInfoList.isPresent()) {
      // Related prop with aggregations
      if(!aggregationFilters.isEmpty()) {
        // With aggregation filters, the column is referenced by field UUID rather than by query
        // info.
        return getRelatedPropWithFilters(aggregationFilters, targetRecordType -> ColumnRef.of(recordField.getRecordFieldData().getUuid()));
      }
    }
    // Without filters, a related field is resolved by the related-record service from the base
    // type; a plain field becomes a ColumnRef on its query info.
    return recordRelationshipInfoList.isPresent() ?
        getAdsRelatedProp(recordField.getRecordFieldData().getQueryInfo(), baseRecordType, adsFilterService) :
        ColumnRef.of(recordField.getRecordFieldData().getQueryInfo());
  }

  /**
   * Needs a present relationship list, because get() throws on an empty Optional; the resolver is
   * set on the builder before building so each hop resolves replicated types.
   */
  protected Query.RelatedProp getRelatedPropWithFilters(List<AggregationFilter> aggregationFilters, java.util.function.Function function) {
    AdsRelatedPropertyBuilder adsRelatedPropertyBuilder = queryRecordConversionServices.getAdsRelatedPropertyBuilder();
    adsRelatedPropertyBuilder.setRecordTypeResolver(queryRecordExprTreeConversionParams.getRecordTypeResolver());
    return adsRelatedPropertyBuilder.buildRelatedProp(recordRelationshipInfoList.get(), aggregationFilters, function);
  }

  private Query.RelatedProp getAdsRelatedProp(String queryInfo, SupportsReadOnlyReplicatedRecordType baseRecordType, AdsFilterService adsFilterService) {
    return queryRecordConversionServices
        .getAdsRelatedRecordService()
        .getRelatedField(
            queryInfo,
            baseRecordType,
            queryRecordConversionServices.getRecordRelationshipService(),
            adsFilterService,
            queryRecordExprTreeConversionParams.getRecordTypeResolver(),
        null);
  }

  /**
   * Accepts any RecordField value; the mapping function is not consulted.
   */
  @Override
  protected boolean handles(Object value, Keyword mappingFunction) {
    return value instanceof RecordField;
  }

  @Override
  protected QueryRecordExprTree setData(
      Value value,
      SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
      List<QueryRecordExprTree> queryRecordPropertyExprList,
      Keyword mappingFunction,
      ReadOnlyRecordSourceField customField
  ) {
    // Defaults describe a field on the base type itself: no path, and the field owned by the base
    // type.
    Optional<List<RecordRelationshipInfo>> relationshipInfoPath = Optional.empty();
    Optional<SupportsReadOnlyReplicatedRecordType> relatedRecordType = Optional.empty();
    SupportsReadOnlyReplicatedRecordType sourceRecordType = baseRecordTypeDefinition;

    RecordField localRecordField = (RecordField) value.getValue();
    RecordFieldData recordFieldData = localRecordField.getRecordFieldData();

    try {
      // Checked first, so a field without privileges never reaches relationship resolution.
      if (recordFieldData.hasInsufficientPrivileges()) {
        throw new CustomFieldInsufficientPrivilegesException(baseRecordTypeDefinition.getUuid());
      }

      // Aggregation custom fields may reference one-to-many relationships; any other template
      // rejects them, naming only the first such relationship.
      if (!RecordFieldTemplateType.AGGREGATION.equals(customField.getFieldTemplateType())) {
        if (recordFieldData.isValid() && recordFieldData.hasOneToManyRelationship()) {
          throw new AppianRuntimeException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_ONE_TO_MANY_DISALLOWED_ERROR,
              localRecordField.getFieldName(),
              recordFieldData.getOneToManyRelationshipNames().get(0));
        }
      }

      // A null path means the field belongs to the base type.
      if (localRecordField.getRelationshipPath() != null) {
        relationshipInfoPath =
            Optional.of(queryRecordConversionServices.getRecordRelationshipService()
                .getRelationshipInfoPathWithResolver(
                    localRecordField.getRelationshipPath(),
                    baseRecordTypeDefinition,
                    this.queryRecordExprTreeConversionParams.getRecordTypeResolver()
                ));
        List<RecordRelationshipInfo> relationshipInfoPathData = relationshipInfoPath.get();
        // The field's owning type is the target of the last hop; for a path A to B to C it is C.
        relatedRecordType = Optional.of(relationshipInfoPathData.get(relationshipInfoPathData.size() - 1).getTargetRecordType());
        sourceRecordType = relatedRecordType.get();
      }
      // Security is checked on the type that owns the field, but the exception carries the base
      // type's UUID.
      checkRecordFieldSecurity(sourceRecordType, baseRecordTypeDefinition.getUuid(), localRecordField.getUuid());

      // Set only when all checks pass; after a caught exception isQTCF keeps its previous value
      // and targetRecordType is not updated.
      this.isQTCF = AdsRecordQueryUtils.isQueryTimeCustomField(sourceRecordType, localRecordField.getUuid());
      this.targetRecordType = relatedRecordType.orElse(null);
    } catch (CustomFieldInsufficientPrivilegesException | InvalidTargetRecordTypeException | InvalidRelationshipException | CustomFieldQueryException exception) {
      // Either records a security status or rethrows; when it returns, the fields below are still
      // stored so the node can report its status.
      handleException(exception, baseRecordTypeDefinition, localRecordField);
    }

    this.recordField = localRecordField;
    this.recordRelationshipInfoList = relationshipInfoPath;
    this.baseRecordType = baseRecordTypeDefinition;
    this.customField = customField;

    return this;
  }

  @Override
  protected QueryRecordNodeStatus hasInvalidPermissionsOnRelationship() {
    // For a query-time custom field, the permission status comes from the nested function call
    // built from its definition, not from this node.
    if (this.isQTCF) {
      SupportsReadOnlyReplicatedRecordType recordTypeToSearch = recordRelationshipInfoList.isPresent() ? targetRecordType : baseRecordType;
      NestedCustomFieldEvaluator nestedCustomFieldEvaluator = getNestedCustomFieldEvaluator(recordTypeToSearch);
      QueryRecordFunctionCall queryRecordFunctionCall =
          nestedCustomFieldEvaluator.getNestedQueryRecordFunctionCall(recordField, queryRecordExprTreeConversionParams);
      return queryRecordFunctionCall.hasInvalidPermissionsOnRelationship();
    }

    // Otherwise returns the status that setData recorded through handleException.
    return queryRecordNodeStatus;
  }

  /**
   * Builds a new evaluator on each call.
   */
  @CheckReturnValue
  @VisibleForTesting
  NestedCustomFieldEvaluator getNestedCustomFieldEvaluator(SupportsReadOnlyReplicatedRecordType recordTypeToSearch) {
    return  new NestedCustomFieldEvaluator(recordTypeToSearch, queryRecordConversionServices);
  }

  /**
   * The targetRecordType parameter is the field's owning type, which setData passes in as
   * sourceRecordType.
   */
  private void checkRecordFieldSecurity(SupportsReadOnlyReplicatedRecordType targetRecordType, String baseRecordTypeUuid, String fieldUuid) {
    if (!queryRecordConversionServices.getRecordFieldSecurityService().isFieldVisibleForLoggedInUser(targetRecordType, fieldUuid)) {
      throw new CustomFieldInsufficientRecordFieldSecurityPrivilegesException(baseRecordTypeUuid);
    }
  }

  private void handleException(Exception e, SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition, RecordField recordField) {
    // Only privilege failures are absorbed: a CustomFieldInsufficientPrivilegesException, or an
    // InvalidTargetRecordTypeException whose cause is InsufficientPrivilegesException; for example
    // an InvalidRelationshipException falls to the else branch.
    if (e instanceof CustomFieldInsufficientPrivilegesException ||
        (e instanceof InvalidTargetRecordTypeException &&
            e.getCause() instanceof InsufficientPrivilegesException)) {

      // A field-security failure marks field security INVALID and keeps the object status; any
      // other privilege failure marks object security INVALID and keeps the field status.
      if (e instanceof CustomFieldInsufficientRecordFieldSecurityPrivilegesException) {
        // update field security status
        queryRecordNodeStatus =
            new QueryRecordNodeStatus(queryRecordNodeStatus.objectSecurityStatus(), FieldSecurityStatus.INVALID);
      } else {
        // The guard skips building the message when debug logging is off.
        if (LOG.isDebugEnabled()) {
          LOG.debug(String.format("%s: Failed to get record type with UUID: %s while evaluating relationship path: %s",
              e.getClass().getSimpleName(),
              baseRecordTypeDefinition.getUuid(),
              recordField.getRelationshipPath()), e);
        }

        // update object security status
        queryRecordNodeStatus =
            new QueryRecordNodeStatus(ObjectSecurityStatus.INVALID, queryRecordNodeStatus.fieldSecurityStatus());
      }
    } else {
      // Every other failure becomes a runtime error with QUERY_VALIDATOR_INVALID_FIELD, keeping
      // the original as its cause.
      throw new AppianRuntimeException(e, ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, recordField.toString());
    }
  }

  private void throwErrorIfFieldInvalid(SupportsReadOnlyReplicatedRecordType recordTypeToSearch) {
    // Checks run in order: privileges, recorded field security, validity, then XL text; the first
    // to fail decides the error.
    RecordFieldData recordFieldData = recordField.getRecordFieldData();
    if (recordFieldData.hasInsufficientPrivileges()) {
      throw new CustomFieldInsufficientPrivilegesException(baseRecordType.getUuid());
    }

    if (queryRecordNodeStatus.hasInvalidFieldSecurity()) {
      throw new CustomFieldInsufficientRecordFieldSecurityPrivilegesException(baseRecordType.getUuid());
    }

    // An invalid field is fatal unless the custom field is an aggregation; in that case it is
    // accepted as long as the searched type still has a field with the same UUID.
    if (!recordFieldData.isValid()) {
      if (!RecordFieldTemplateType.AGGREGATION.equals(customField.getFieldTemplateType())) {
        throw new AppianRuntimeException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FIELD_REFERENCE_INVALID,
            customField.getFieldName(),
            recordFieldData.getErrorDisplayText());
      } else {
        // If this is an aggregation field, don't propagate the invalid field.
        // Instead, make sure the record type has a field with the same UUID.
        recordTypeToSearch.getReadOnlyRecordFieldByUuid(recordField.getUuid()).orElseThrow(
            () -> new AppianRuntimeException(
                ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FIELD_REFERENCE_INVALID,
                customField.getFieldName(),
                recordFieldData.getErrorDisplayText()
            )
        );
      }
    }

    // XL text fields are rejected for every template type, after the other checks have passed.
    if(RecordFieldSubtype.XL_TEXT.equals(recordFieldData.getSubType())) {
      throw new AppianRuntimeException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_XL_TEXT_FIELD_ERROR);
    }
  }

  /**
   * Only the field, the path and the base type take part, matching equals; isQTCF,
   * targetRecordType, status and customField are ignored.
   */
  @Override
  public int hashCode() {
    return Objects.hash(recordField, recordRelationshipInfoList, baseRecordType);
  }

  @Override
  public boolean equals(Object o) {
    //Step 1: early exit on referential equality
    if (this == o) {
      return true;
    }

    //Step 2: Check type compatibility using getClass

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    //Step 3: Cast and compare all fields
    QueryRecordFieldReference that = (QueryRecordFieldReference) o;
    // Two nodes for the same field and path on the same base type are equal even if their security
    // status differs.
    return Objects.equals(recordField, that.recordField) &&
        Objects.equals(recordRelationshipInfoList, that.recordRelationshipInfoList) &&
        Objects.equals(baseRecordType, that.baseRecordType);
  }
}
