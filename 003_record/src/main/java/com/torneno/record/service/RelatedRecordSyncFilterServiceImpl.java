/*
 * Reads the related-record sync filters from a record source's stored filter expression and
 * validates them before they are used. On the first problem it finds, it throws a specific runtime
 * exception. Checks run in a fixed order. First each relationship and its two join fields are
 * checked. Then the sync state of all related record types is checked together. Last, each
 * filter's logical expression is converted and every field it references is checked against the
 * related record type. Record type lookups run through the admin context runner, and a feature
 * toggle decides whether Extra Long Text fields are also rejected.
 */
package com.torneno.record.service;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalExpressionToBeanConverter;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.datasync.error.RelatedRecordSyncFilterFieldInvalidException;
import com.torneno.record.datasync.error.RelatedRecordSyncFilterRelationshipInvalidException;
import com.torneno.record.datasync.error.RelatedRecordSyncFilterSyncUnavailableException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.value.DesignerDtoRecordRelationshipCfg;
import com.torneno.type.cdt.value.DesignerDtoRecordType;
import com.torneno.type.cdt.value.RelatedRecordSyncFilter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class RelatedRecordSyncFilterServiceImpl implements RelatedRecordSyncFilterService {

  private static final LoggerProvider LOG = LoggerProvider.get(RelatedRecordSyncFilterServiceImpl.class);

  private final SyncedDataValidityHelper syncedDataValidityHelper;
  private final SyncFilterExpressionEvaluator syncFilterExpressionEvaluator;
  /**
   * Wraps record type lookups so that they run in the admin context, not with the caller's rights.
   */
  private final ContextSpecificRunner adminContextRunner;
  private final ReplicatedRecordTypeLookup recordTypeLookup;
  private final LogicalExpressionToBeanConverter logicalExpressionToBeanConverter;
  private final FeatureToggleClient featureToggleClient;

  public RelatedRecordSyncFilterServiceImpl(
      SyncedDataValidityHelper syncedDataValidityHelper,
      SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
      ContextSpecificRunner adminContextRunner,
      ReplicatedRecordTypeLookup recordTypeLookup,
      LogicalExpressionToBeanConverter logicalExpressionToBeanConverter,
      FeatureToggleClient featureToggleClient) {
    this.syncedDataValidityHelper = syncedDataValidityHelper;
    this.syncFilterExpressionEvaluator = syncFilterExpressionEvaluator;
    this.adminContextRunner = adminContextRunner;
    this.recordTypeLookup = recordTypeLookup;
    this.logicalExpressionToBeanConverter = logicalExpressionToBeanConverter;
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public void validateRelatedRecordTypeSyncStatus(ReadOnlyRecordSource recordSource) {
    // The full validation runs only for its exceptions, and the returned filter list is discarded.
    getValidatedRelatedRecordSyncConfigs(recordSource);
  }

  @Override
  public List<RelatedRecordSyncFilter> getValidatedRelatedRecordSyncConfigs(ReadOnlyRecordSource recordSource) {
    // The stored expression is parsed and the evaluator is asked for its related-record sync
    // filters. An empty Optional means the expression has none, so there is nothing to validate
    // and an empty list is returned.
    Optional<List<RelatedRecordSyncFilter>> relatedRecordSyncFilterConfigs =
        syncFilterExpressionEvaluator.getRelatedRecordSyncFilterConfigs(
            Expression.fromStoredForm(recordSource.getSourceFilterExpr()));

    if (relatedRecordSyncFilterConfigs.isEmpty()) {
      return Collections.emptyList();
    }

    List<RelatedRecordSyncFilter> relatedRecordSyncFilters = relatedRecordSyncFilterConfigs.get();
    // Relationships are validated before sync status. A missing relationship or join field
    // therefore raises the relationship exception even when the related type's sync is also
    // invalid.
    relatedRecordSyncFilters.forEach(this::validateRelationship);
    Set<String> relatedRecordUuidsWithInvalidSyncs = getInvalidRelatedRecordSyncs(relatedRecordSyncFilters);

    // Every invalid related UUID is logged before the single exception is thrown. For example,
    // filters targeting types A and B that are both invalid produce two debug lines and one throw.
    if (!relatedRecordUuidsWithInvalidSyncs.isEmpty()) {
      relatedRecordUuidsWithInvalidSyncs.forEach(invalidRecordUuid -> LOG.nonSensitive()
          .debug(
              RelatedRecordSyncFilterServiceLoggingString.INVALID_SYNC,
              invalidRecordUuid,
              recordSource.getUuid()
          )
      );
      throw new RelatedRecordSyncFilterSyncUnavailableException();
    }

    relatedRecordSyncFilters.forEach(rrsf -> {
      // The target record type is loaded once per filter with admin rights, so two filters on the
      // same target load it twice.
      SupportsReadOnlyReplicatedRecordType relatedRecord = adminContextRunner.run(
          () -> recordTypeLookup.getByUuid_readOnly(rrsf.getRelationship().getTargetRecordTypeUuid())
      );

      LogicalExpression<TypedValue> typedValueLogicalExpression;

      try {
        // The converter's checked exception is wrapped in a runtime one because the lambda given
        // to forEach cannot throw checked exceptions.
        typedValueLogicalExpression = logicalExpressionToBeanConverter
            .convertToLogicalExpressionBean(rrsf.getLogicalExpression());
      } catch (AppianException e) {
        throw new AppianRuntimeException(e);
      }

      // Fields in the filter are checked against the related target record type, not against the
      // record source being synced.
      validateCriteria(typedValueLogicalExpression, relatedRecord);
    });

    // The list the evaluator produced is returned only after every filter has passed all three
    // stages.
    return relatedRecordSyncFilters;
  }

  public Set<String> getInvalidRelatedRecordSyncs(List<RelatedRecordSyncFilter> relatedRecordSyncFilters) {
    // Duplicate targets collapse in the set, so each related record type is checked once. The
    // validity helper returns the UUIDs it finds invalid.
    Set<String> targetRecordTypeUuids = relatedRecordSyncFilters.stream()
        .map(rrsf -> rrsf.getRelationship().getTargetRecordTypeUuid())
        .collect(Collectors.toSet());
    return syncedDataValidityHelper.findInvalid(targetRecordTypeUuids);
  }

  /**
   * Recursively traverses a criteria object and validates all filters, logging NonSensitive messages
   * if a filter references a missing or Extra Long Text RecordField.
   *
   * @throws RelatedRecordSyncFilterFieldInvalidException if any referenced field isn't found on the record type
   * or is an Extra Long Text field
   */
  private void validateCriteria(Criteria criteria, SupportsReadOnlyReplicatedRecordType recordTypeForValidation) {
    // Logical expressions are walked depth first through their conditions. Criteria that are
    // neither a LogicalExpression nor a Filter pass without any check.
    if (criteria instanceof LogicalExpression) {
      ((LogicalExpression) criteria).getConditions().forEach(c -> validateCriteria(c, recordTypeForValidation));
    } else if (criteria instanceof Filter) {
      String referencedField = ((Filter) criteria).getField();
      // Matching uses endsWith, not equality, so a reference that carries a prefix before the
      // field UUID still counts as present when it ends in that UUID.
      boolean fieldExists =
          recordTypeForValidation.getSourceConfiguration().getSourceAndCustomFieldsReadOnly().stream()
              .anyMatch(field -> referencedField.endsWith(field.getUuid()));

      boolean fieldIsXLText = false;
      // The Extra Long Text check runs only while this feature toggle is on. When it is off, any
      // field that exists passes.
      if (featureToggleClient.isFeatureEnabled("ae.insights-and-data-exploration.large-text-field")) {
        fieldIsXLText = recordTypeForValidation.getSourceConfiguration().getSourceAndCustomFieldsReadOnly().stream()
            .anyMatch(field -> referencedField.endsWith(field.getUuid()) && RecordFieldSubtype.XL_TEXT.equals(field.getSubType()));
      }

      // A missing field and an Extra Long Text field lead to the same log message and the same
      // exception.
      if (!fieldExists || fieldIsXLText) {
        LOG.nonSensitive()
            .debug(
                RelatedRecordSyncFilterServiceLoggingString.RECORD_FIELD_IN_RELATED_RECORD_SYNC_FILTER_NOT_FOUND,
                referencedField,
                recordTypeForValidation.getUuid()
            );
        throw new RelatedRecordSyncFilterFieldInvalidException();
      }
    }
  }

  /**
   * Validates that the relationship in the RelatedRecordSyncFilter actually exists in the
   * record type's list of relationships, and that the join fields for the relationship
   * exist in the source/target record types.
   *
   * @throws RelatedRecordSyncFilterRelationshipInvalidException if the join fields don't exist or the relationship isn't found
   */
  private void validateRelationship(RelatedRecordSyncFilter relatedRecordSyncFilter) {
    String configuredRelationshipUuid = relatedRecordSyncFilter.getRelationship().getUuid();
    DesignerDtoRecordType baseRecordType = relatedRecordSyncFilter.getRecordType();

    // The filter's relationship UUID must appear among the base record type's own relationship
    // configurations. Only the first match by UUID is used.
    Optional<DesignerDtoRecordRelationshipCfg> relationshipCfgOptional = baseRecordType.getRecordRelationshipCfg()
        .stream()
        .filter(rel -> rel.getUuid().equals(configuredRelationshipUuid))
        .findFirst();

    if (relationshipCfgOptional.isEmpty()) {
      LOG.nonSensitive()
          .debug(
              RelatedRecordSyncFilterServiceLoggingString.RELATIONSHIP_NOT_FOUND,
              configuredRelationshipUuid,
              baseRecordType.getUuid()
          );
      throw new RelatedRecordSyncFilterRelationshipInvalidException();
    }

    DesignerDtoRecordRelationshipCfg designerDtoRecordRelationshipCfg = relationshipCfgOptional.get();

    // Join fields are taken from the configuration found on the base record type, not from the
    // filter's relationship. The target side is checked before the source side.
    validateRelationshipJoinFieldExists(
        designerDtoRecordRelationshipCfg.getTargetRecordTypeUuid(),
        designerDtoRecordRelationshipCfg.getTargetRecordTypeFieldUuid());

    validateRelationshipJoinFieldExists(
        baseRecordType.getUuid(),
        designerDtoRecordRelationshipCfg.getSourceRecordTypeFieldUuid());
  }

  private void validateRelationshipJoinFieldExists(String recordTypeUuid, String fieldUuid) {
    // The record type is looked up afresh through the admin runner. The join field must exist in
    // its current definition, searched by exact UUID among source and custom fields.
    SupportsReadOnlyReplicatedRecordType readOnlyRecordTypeDefinition = adminContextRunner.run(
        () -> recordTypeLookup.getByUuid_readOnly(recordTypeUuid));

    Optional<ReadOnlyRecordSourceField> recordField = readOnlyRecordTypeDefinition.getSourceConfiguration()
        .getSourceAndCustomFieldsReadOnly()
        .stream()
        .filter(field -> fieldUuid.equals(field.getUuid()))
        .findFirst();

    if (recordField.isEmpty()) {
      LOG.nonSensitive()
          .debug(
              RelatedRecordSyncFilterServiceLoggingString.RECORD_FIELD_IN_FILTER_EXPRESSION_NOT_FOUND,
              fieldUuid,
              recordTypeUuid
          );
      throw new RelatedRecordSyncFilterRelationshipInvalidException();
    }
  }
}
