package com.torneno.record.query.selection;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.core.util.RecordRelationshipUtils;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.customfields.QueryTimeCustomFieldToQueryConverter;
import com.torneno.record.customfields.QueryTimeCustomFieldToQueryConverterFactory;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.query.supply.EvaluatedDefaultFiltersSupplier;
import com.torneno.record.queryrecordconversion.AnalystCustomFieldDtoToReadOnlyRecordSourceFieldConverter;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityService;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.AnalystCustomFieldDto;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Factory class for creating QuerySelectionNode instances based on provided
 * query info. Resolves record relationships from query info string.
 * 
 */
public class QuerySelectionNodeFactory {

  private static final Logger LOG = Logger.getLogger(QuerySelectionNodeFactory.class);

  private final AdsFilterService adsFilterService;
  private final RecordRelationshipService recordRelationshipService;
  private final QueryTimeCustomFieldToQueryConverterFactory queryTimeCustomFieldToQueryConverterFactory;
  private final FeatureToggleClient featureToggleClient;

  public QuerySelectionNodeFactory(
      AdsFilterService adsFilterService,
      RecordRelationshipService recordRelationshipService,
      QueryTimeCustomFieldToQueryConverterFactory queryTimeCustomFieldToQueryConverterFactory,
      FeatureToggleClient featureToggleClient) {
    this.adsFilterService = adsFilterService;
    this.recordRelationshipService = recordRelationshipService;
    this.queryTimeCustomFieldToQueryConverterFactory = queryTimeCustomFieldToQueryConverterFactory;
    this.featureToggleClient = featureToggleClient;
  }
  /**
   * Factory methods for providing the appropriate QuerySelectionNode instance
   * based on the provided query info.
   *
   * @param queryInfo Query info of the field
   * @param recordTypeDefinition Base Record Type Definition
   * @param recordTypeResolver Resolves target record types and relationships
   *     given required data
   * @return Optional QuerySelectionNode. Empty if the user does not have access
   *     to a field that he is requesting. This is to Record Field Security
   * @throws AppianRuntimeException If the user requests a target field that
   *     cannot exist based on the record relationship data
   */
  public Optional<QuerySelectionNode> create(
      String queryInfo,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      EvaluatedDefaultFiltersSupplier evaluatedDefaultFiltersSupplier,
      FieldSecurityService fieldSecurityService) {
    // Query info starting with "&" names a whole relationship; everything else is a single field,
    // a search result or a related field.
    if (isRelationshipQueryInfo(queryInfo)) {
      return getQuerySelectionForRecordRelationship(
          queryInfo, recordTypeDefinition, recordTypeResolver, evaluatedDefaultFiltersSupplier,
              fieldSecurityService);
    } else {
      RecordPropertyQueryInfo recordFieldQueryInfo = new RecordPropertyQueryInfo(queryInfo);
      // Query-time custom fields are checked before search results and plain fields, so a uuid
      // that is a custom field on this record type always takes the converter path.
      if (AdsRecordQueryUtils.isQueryTimeCustomField(recordTypeDefinition, queryInfo)) {
        return getQuerySelectionForQueryTimeCustomField(recordTypeDefinition, recordTypeResolver, queryInfo,
                fieldSecurityService);
      } else if (RecordSearchResultReference.isSearchResult(queryInfo)) {
        return getQuerySelectionForSearchResult(queryInfo, recordTypeDefinition, fieldSecurityService);
      } else {
        return getQuerySelectionForField(
            recordFieldQueryInfo, recordTypeDefinition, recordTypeResolver, evaluatedDefaultFiltersSupplier,
                fieldSecurityService);
      }
    }
  }

  /**
   * Factory method for providing the appropriate QuerySelectionNode instance
   * based on the provided query info with default filters supplier is not present.
   *
   * @param queryInfo Query info of the field
   * @param recordTypeDefinition Base Record Type Definition
   * @param recordTypeResolver Resolves target record types and relationships
   *     given required data
   * @return Optional QuerySelectionNode. Empty if the user does not have access
   *     to a field that he is requesting. This is to Record Field Security
   * @throws AppianRuntimeException If the user requests a target field that
   *     cannot exist based on the record relationship data
   */
  public Optional<QuerySelectionNode> create(
      String queryInfo,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      FieldSecurityService fieldSecurityService) {
    // Passes null for the default filters supplier. The paths below forward it unchanged to the
    // relationship service and resolver.
    return create(queryInfo, recordTypeDefinition, recordTypeResolver, null, fieldSecurityService);
  }

  /**
   * Creates an analyst custom field node.
   *
   * @param analystField Analyst custom field DTO
   * @param recordTypeDefinition Base Record Type Definition
   * @param recordTypeResolver Resolves target record types and relationships
   *     given required data
   * @return analyst custom field query selection node
   */
  public QuerySelectionNode createAnalystCustomFieldNode(
      AnalystCustomFieldDto analystField,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      SupportsReplicatedRecordTypeResolver recordTypeResolver) {
      // The analyst field goes through the same converter factory as stored query-time custom
      // fields. No field security check is applied here, unlike
      // getQuerySelectionForQueryTimeCustomField.
      ReadOnlyRecordSourceField convertedAnalystField = AnalystCustomFieldDtoToReadOnlyRecordSourceFieldConverter.convert(analystField);
      QueryTimeCustomFieldToQueryConverter queryTimeCustomFieldToQueryConverter =
              queryTimeCustomFieldToQueryConverterFactory.get(convertedAnalystField, adsFilterService);
      return queryTimeCustomFieldToQueryConverter
              .buildQuerySelectionNode(recordTypeDefinition, recordTypeResolver, convertedAnalystField, true);
  }

  /**
   * Gets query selection tree for a relationship query info.
   *
   * @param relationshipQueryInfo Relationship query info of the field
   * @param baseRecordTypeDefinition Base Record Type Definition
   * @param recordTypeResolver Resolves target record types and relationships
   *     given required data
   * @return QuerySelection which represents the relationship selection tree
   *     along with all fields of the target record type that user has access
   *     to
   * @throws AppianRuntimeException If the user requests a target field that
   *     cannot exist based on the record relationship data
   */
  private Optional<QuerySelectionNode> getQuerySelectionForRecordRelationship(
      String relationshipQueryInfo,
      SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      EvaluatedDefaultFiltersSupplier evaluatedDefaultFiltersSupplier,
      FieldSecurityService fieldSecurityService) {

    // The whole body runs inside this wrapper, including the recursive create calls made for every
    // field of the target record type.
    return fieldSecurityService.withEnforcedRelatedFieldSecurity(() -> {
      // Split into related records paths
      List<String> splitRelationshipQueryInfo = splitRelationshipQueryInfo(relationshipQueryInfo);

      // A null result means the target record type is not accessible to the user. Any other
      // relationship error has already been turned into an AppianRuntimeException.
      List<RecordRelationshipInfo> relationshipInfoList = getRelationshipInfoListWithErrorHandling(
              relationshipQueryInfo, baseRecordTypeDefinition, splitRelationshipQueryInfo,
              recordTypeResolver, evaluatedDefaultFiltersSupplier
      );

      // If inaccessible the list is null, so no leaf nodes are selected
      SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition =
              relationshipInfoList == null ? null : getTargetRecordType(relationshipInfoList);

      List<QuerySelectionNode> leafNodes;
      // An inaccessible target does not fail the query. The relationship nodes are still built,
      // just with no field leaves under the deepest one.
      if (targetRecordTypeDefinition == null) {
        leafNodes = new ArrayList<>();
      } else {
        leafNodes = getQuerySelectionForAllFieldsOfTargetRecordType(
                targetRecordTypeDefinition,
                relationshipInfoList,
                recordTypeResolver,
                evaluatedDefaultFiltersSupplier,
                fieldSecurityService
        );
      }

      // The tree is empty only when the split path has no segments. That case is reported as an
      // invalid field.
      Optional<QuerySelectionNode> relatedSelectionTree = getQuerySelectionTreeWithRelationshipPath(
          splitRelationshipQueryInfo,
          leafNodes);

      if (relatedSelectionTree.isPresent()) {
        return relatedSelectionTree;
      } else {
        throw new AppianRuntimeException(
            ErrorCode.QUERY_VALIDATOR_INVALID_FIELD,
            relationshipQueryInfo);
      }
    });
  }

  private List<RecordRelationshipInfo> getRelationshipInfoListWithErrorHandling(
      String relationshipQueryInfo,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      List<String> relationshipPath,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      EvaluatedDefaultFiltersSupplier evaluatedDefaultFiltersSupplier) {
    try {
      List<RecordRelationshipInfo> relationshipInfoList = getRelationshipInfoList(
          recordTypeDefinition,
          relationshipPath,
          recordTypeResolver,
          evaluatedDefaultFiltersSupplier);

      return relationshipInfoList;
    } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
      // Only an InvalidTargetRecordTypeException caused by InsufficientPrivilegesException becomes
      // null. Every other relationship failure, including other causes of the same exception,
      // throws QUERY_VALIDATOR_INVALID_FIELD with the raw query info.
      if (e instanceof InvalidTargetRecordTypeException &&
          e.getCause() instanceof InsufficientPrivilegesException) {
        // If the target record type is inaccessible, return null
        if (LOG.isDebugEnabled()) {
          String inaccessibleRecordTypeUuid =
                  ((InvalidTargetRecordTypeException) e).getTargetRecordTypeUuid();
          LOG.debug(
                  String.format("User has insufficient privileges to access the record type %s [queryInfo=%s; baseRecordTypeUuid=%s]",
                          inaccessibleRecordTypeUuid, relationshipQueryInfo, recordTypeDefinition.getUuid()));
        }
        return null;
      }
      throw new AppianRuntimeException(
          ErrorCode.QUERY_VALIDATOR_INVALID_FIELD,
          relationshipQueryInfo);
    }
  }

  private List<QuerySelectionNode> getQuerySelectionForAllFieldsOfTargetRecordType(
      SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition,
      List<RecordRelationshipInfo> relationshipInfoList,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      EvaluatedDefaultFiltersSupplier evaluatedDefaultFiltersSupplier,
      FieldSecurityService fieldSecurityService) {
    Stream<ReadOnlyRecordSourceField> targetRecordTypeFieldsStream = targetRecordTypeDefinition.getRecordFieldsReadOnly()
            .stream();

    // With the toggle on, XL text fields are left out whenever any hop in the path is one-to-many.
    // Example: for the path a>b, where a is one-to-one and b is one-to-many, XL text fields of b's
    // target are excluded.
    if (featureToggleClient.isFeatureEnabled("ae.insights-and-data-exploration.large-text-field")
            && hasOneToManyRelationship(relationshipInfoList)) {

      targetRecordTypeFieldsStream = targetRecordTypeFieldsStream.filter(field -> !RecordFieldSubtype.XL_TEXT.equals(field.getSubType()));
    }

    // Each field uuid is sent back through create, so field security and query-time custom field
    // handling apply per field. Fields that come back empty, meaning hidden from the user, are
    // dropped.
    return targetRecordTypeFieldsStream
            .map(ReadOnlyRecordSourceField::getUuid)
            .map(fieldUuid -> create(fieldUuid, targetRecordTypeDefinition, recordTypeResolver, evaluatedDefaultFiltersSupplier, fieldSecurityService))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
  }

  private boolean hasOneToManyRelationship(final List<RecordRelationshipInfo> relationshipInfoList) {
    return relationshipInfoList.stream()
            .anyMatch(relationshipInfo -> RelationshipType.ONE_TO_MANY.equals(relationshipInfo.getRecordRelationship().getRelationshipType()));
  }

  /**
   * The list must not be empty. The last hop's target is the record type whose fields are
   * selected.
   */
  private SupportsReadOnlyReplicatedRecordType getTargetRecordType(List<RecordRelationshipInfo> recordRelationshipInfoList) {
    return recordRelationshipInfoList.get(recordRelationshipInfoList.size() - 1).getTargetRecordType();
  }

  private List<RecordRelationshipInfo> getRelationshipInfoList(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, List<String> relationshipPath,
      SupportsReplicatedRecordTypeResolver recordTypeResolver, EvaluatedDefaultFiltersSupplier evaluatedDefaultFiltersSupplier)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException {
    List<RecordRelationshipInfo> recordRelationshipInfoList =
        recordRelationshipService.getRelationshipInfoPathWithResolver(relationshipPath, recordTypeDefinition, recordTypeResolver,
                evaluatedDefaultFiltersSupplier);
    return recordRelationshipInfoList;
  }

  private Optional<QuerySelectionNode> getQuerySelectionForQueryTimeCustomField(
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      String queryInfo,
      FieldSecurityService fieldSecurityService) {
    final RecordFieldSelection rfsSelection = new RecordFieldSelection(new RecordPropertyQueryInfo(queryInfo));
    // Security is checked on the plain field selection before the field is looked up or a
    // converter is built. A hidden custom field yields empty.
    final Optional<QuerySelectionNode> rfsSelectionNode = evaluateRecordFieldSecurity(recordTypeDefinition,
            fieldSecurityService, rfsSelection);
    if (rfsSelectionNode.isEmpty()) return rfsSelectionNode;

    // Calling get() relies on isQueryTimeCustomField having been true for this uuid on this record
    // type. Both callers check that first.
    ReadOnlyRecordSourceField customField = recordTypeDefinition.getReadOnlyRecordFieldByUuid(queryInfo).get();
    QueryTimeCustomFieldToQueryConverter queryTimeCustomFieldToQueryConverter =
        queryTimeCustomFieldToQueryConverterFactory.get(customField, adsFilterService);
    return Optional.of(queryTimeCustomFieldToQueryConverter
        .buildQuerySelectionNode(recordTypeDefinition, recordTypeResolver, customField, false));
  }


  private Optional<QuerySelectionNode> getQuerySelectionForSearchResult(String queryInfo,
          SupportsReadOnlyReplicatedRecordType baseRecordType, FieldSecurityService fieldSecurityService) {
    // Search result visibility is checked against the base record type using the full query info.
    if (fieldSecurityService.isFieldVisibleForLoggedInUser(baseRecordType, queryInfo)) {
      RecordPropertyQueryInfo recordSearchResultQueryInfo = new RecordPropertyQueryInfo(queryInfo);
      return Optional.of(new SearchResultSelection(recordSearchResultQueryInfo));
    }

    return Optional.empty();
  }

  private Optional<QuerySelectionNode> getQuerySelectionForField(
      RecordPropertyQueryInfo recordFieldQueryInfo,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      EvaluatedDefaultFiltersSupplier evaluatedDefaultFiltersSupplier,
      FieldSecurityService fieldSecurityService) {
    // Related properties need relationship resolution. Base fields only need the visibility check.
    if (recordFieldQueryInfo.isRelatedProperty()) {
      return getQuerySelectionForRelatedField(recordFieldQueryInfo,
          recordTypeDefinition, recordTypeResolver, evaluatedDefaultFiltersSupplier, fieldSecurityService);
    } else {
      return evaluateRecordFieldSecurity(recordTypeDefinition, fieldSecurityService, new RecordFieldSelection(recordFieldQueryInfo));
    }
  }

  /**
   * Helper method for getting query selection trees for fields belonging to
   * related records
   *
   * @param relatedRecordFieldQueryInfo of the field
   * @param recordTypeDefinition of the base record
   * @param recordTypeResolver Resolves target record types and relationships
   *     given required data
   * @return QuerySelection for the related field and its parents
   * @throws AppianRuntimeException If the user requests a target field that
   *     cannot exist based on the record relationship data
   */
  private Optional<QuerySelectionNode> getQuerySelectionForRelatedField(
      RecordPropertyQueryInfo relatedRecordFieldQueryInfo,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      EvaluatedDefaultFiltersSupplier evaluatedDefaultFiltersSupplier,
      FieldSecurityService fieldSecurityService) {

    return fieldSecurityService.withEnforcedRelatedFieldSecurity(() -> {
      // Get target field and record type
      String targetFieldUuid = relatedRecordFieldQueryInfo.getRecordPropertyUuid();
      List<RecordRelationshipInfo> recordRelationshipInfoList =
              recordTypeResolver.getRecordRelationshipInfos(
                      recordTypeDefinition, relatedRecordFieldQueryInfo, recordRelationshipService,
                      true, evaluatedDefaultFiltersSupplier);

      // If inaccessible, targetRecordType is null
      SupportsReadOnlyReplicatedRecordType targetRecordType = recordRelationshipInfoList == null ? null :
              recordRelationshipInfoList.get(recordRelationshipInfoList.size() - 1).getTargetRecordType();

      if (targetRecordType == null) {
        // An inaccessible target record type still produces a node, typed NULL, under the field's
        // uuid. A visible target with a hidden field returns empty instead.
        return Optional.of(new NoopQuerySelection(targetFieldUuid, Type.NULL.getTypeName()));
      }

      Optional<QuerySelectionNode> leafNode;
      if (AdsRecordQueryUtils.isQueryTimeCustomField(targetRecordType, targetFieldUuid)) {
        leafNode = getQuerySelectionForQueryTimeCustomField(targetRecordType, recordTypeResolver, targetFieldUuid,
                fieldSecurityService);
      } else {
        // Visibility is checked against the related record type, not the base one.
        leafNode = fieldSecurityService.isFieldVisibleForLoggedInUser(targetRecordType, targetFieldUuid)
                ? Optional.of(new RecordFieldSelection(new RecordPropertyQueryInfo(targetFieldUuid)))
                : Optional.empty();
      }
      // Return early if user lacks access to target field
      if (leafNode.isEmpty()) {
        return leafNode;
      }

      // Build nodes for parent records and target field
      Optional<QuerySelectionNode> relatedSelectionTree = getQuerySelectionTreeWithRelationshipPath(
              relatedRecordFieldQueryInfo.getRelationshipPathToProperty(),
              Collections.singletonList(leafNode.get())
      );
      if (relatedSelectionTree.isPresent()) {
        return relatedSelectionTree;
      } else {
        throw new AppianRuntimeException(
                ErrorCode.QUERY_VALIDATOR_INVALID_FIELD,
                relatedRecordFieldQueryInfo.toString());
      }
    });
  }

  /*
   * Creates a query selection tree with the relationship path provided as a
   * list of related selection objects.
   *
   * Each relationship will be added as a related selection tree node with an
   * increasingly longer relationshipPath. Each relatedSelection will be a
   * parent of the next related selection node.
   *
   * a>b>c results in Selection(a) -> Selection(a>b) -> Selection(a>b>c)
   *
   */
  private static Optional<QuerySelectionNode> getQuerySelectionTreeWithRelationshipPath(
      List<String> relationshipPath,
      List<QuerySelectionNode> leafNodes) {
    QuerySelectionNode root = null;
    QuerySelectionParentNode curr = null;
    // This working list is mutated on every step. Each RelatedSelection therefore gets its own
    // copy; otherwise all nodes would share the final full path.
    List<String> currentRelationshipPath = new ArrayList<>(relationshipPath.size());
    for (String relationshipUuid : relationshipPath) {
      currentRelationshipPath.add(relationshipUuid);
      RelatedSelection relatedSelection = new RelatedSelection(Lists.newArrayList(currentRelationshipPath));
      // The first segment becomes the root. Each later one becomes the only child of the previous
      // node.
      if (root == null) {
        root = relatedSelection;
      } else {
        curr.addChild(relatedSelection);
      }
      curr = relatedSelection;
    }
    // curr is null only when the path is empty.
    if (curr == null) {
      return Optional.empty();
    }
    // Leaves hang only from the deepest node. Example: path [a,b,c] with leaves [f1,f2] gives a ->
    // a>b -> a>b>c -> {f1, f2}.
    curr.addChildren(leafNodes);
    return Optional.of(root);
  }

  private static List<String> splitRelationshipQueryInfo(String relationshipQueryInfo) {
    String relationshipPathAsString = RecordRelationshipUtils.removePrefixFromRelationshipQueryInfo(relationshipQueryInfo);
    // Segments are separated by "/" after the prefix is removed. Arrays.asList returns a
    // fixed-size list, so callers must not add to it.
    return Arrays.asList(relationshipPathAsString.split("/"));
  }

  private static boolean isRelationshipQueryInfo(String queryInfo) {
    // queryInfo must not be null.
    return queryInfo.startsWith("&");
  }

  private Optional<QuerySelectionNode> evaluateRecordFieldSecurity(
          SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition,
          FieldSecurityService fieldSecurityService,
          QuerySelectionNode querySelectionNode) {
    // Only RecordFieldSelection nodes are checked, using their query info string as the field
    // identifier. Other node types are returned unchanged.
    if (querySelectionNode instanceof RecordFieldSelection) {
      if (fieldSecurityService.isFieldVisibleForLoggedInUser(targetRecordTypeDefinition, querySelectionNode.getValue())) {
        return Optional.of(querySelectionNode);
      } else {
        return Optional.empty();
      }
    } else {
      return Optional.of(querySelectionNode);
    }
  }
}
