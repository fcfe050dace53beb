/*
 * Resolves paths of record relationship UUIDs into per-step relationship info: the relationship,
 * its source and target record types, and the default filters to apply to the target. Every
 * path-resolving entry point ends in buildRecordRelationshipInfoMap, which walks the path so that
 * each step's target type becomes the next step's source. A UUID carrying the inverse suffix is
 * not looked up on the definition; an inverse relationship is built at runtime from its forward
 * relationship, using the relationship config service and the record type lookup. Default filters
 * come from DefaultFilterService when one was injected, with extra folder filters added for
 * document record types.
 */
package com.torneno.record.relatedrecords.service;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.KnownRecordType;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.ResolvedRecordRelationships;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.query.service.DefaultFilterService;
import com.torneno.record.query.supply.EvaluatedDefaultFiltersSupplier;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.data.RelatedRecordReferenceData;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tracing.TracingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class RecordRelationshipServiceImpl implements RecordRelationshipService {
  private static final Logger LOG = Logger.getLogger(RecordRelationshipServiceImpl.class);

  /**
   * May be null when the four-argument constructor is used; then getEvaluatedDefaultFilters
   * returns null for every step and no document folder filter is added.
   */
  private final DefaultFilterService defaultFilterService;
  private final SupportsReplicatedRecordTypeResolverFactory supportsReplicatedRecordTypeResolverFactory;

  /**
   * Used only by createInverseRelationship; it must be non-null for runtime inverse UUIDs to
   * resolve.
   */
  private final RecordRelationshipCfgService relationshipCfgService;
  /**
   * Used only by createInverseRelationship, to load the source record type of a forward
   * relationship.
   */
  private final ReplicatedRecordTypeLookup replicatedRtdService;
  /**
   * Used only to map a document record type to its folder id, through
   * getRecordDocumentFolderIdFromUuid.
   */
  private final PortableContentVersionService contentVersionService;

  public RecordRelationshipServiceImpl(SupportsReplicatedRecordTypeResolverFactory supportsReplicatedRecordTypeResolverFactory,
                                       RecordRelationshipCfgService relationshipCfgService,
                                       ReplicatedRecordTypeLookup replicatedRtdService,
                                       PortableContentVersionService contentVersionService) {
    // Delegates with a null DefaultFilterService, so instances built this way resolve
    // relationships without default filters.
    this(null, supportsReplicatedRecordTypeResolverFactory, relationshipCfgService,
        replicatedRtdService, contentVersionService);
  }

  public RecordRelationshipServiceImpl(DefaultFilterService defaultFilterService,
                                       SupportsReplicatedRecordTypeResolverFactory supportsReplicatedRecordTypeResolverFactory,
                                       RecordRelationshipCfgService relationshipCfgService,
                                       ReplicatedRecordTypeLookup replicatedRtdService,
                                       PortableContentVersionService contentVersionService) {
    this.defaultFilterService = defaultFilterService;
    this.supportsReplicatedRecordTypeResolverFactory = supportsReplicatedRecordTypeResolverFactory;
    this.relationshipCfgService = relationshipCfgService;
    this.replicatedRtdService = replicatedRtdService;
    this.contentVersionService = contentVersionService;
  }

  /**
   * Finds the relationship for one path step on the given source type. For a plain UUID, the first
   * relationship config on the definition with an equal UUID wins, and an
   * InvalidRelationshipException is thrown when none matches. A UUID that ends with the inverse
   * suffix is never matched against the definition; an inverse relationship is built for it
   * instead.
   */
  public ReadOnlyRecordRelationship getRelationshipFromDefinitionByUuid(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                                                        String relationshipUuid)
      throws InvalidRelationshipException {
    // A UUID is treated as a runtime inverse purely by this suffix check; no lookup takes place
    // first.
    boolean isRuntimeInverse = relationshipUuid.endsWith("__APPIAN_INVERSE__");
    if (!isRuntimeInverse) {
      return recordTypeDefinition.getRecordRelationshipCfgsReadOnly().stream()
          .filter(rrConfig -> rrConfig.getUuid().equals(relationshipUuid))
          .findFirst()
          .orElseThrow(() -> new InvalidRelationshipException(recordTypeDefinition, relationshipUuid));
    } else {
      return createInverseRelationship(recordTypeDefinition, relationshipUuid);
    }
  }

  @Override
  public List<RecordRelationshipInfo> getRelationshipInfoPath(List<String> relationshipPath,
                                                              SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException {
    // Uses the resolver the factory builds for the base type and passes no default filter
    // supplier.
    return getResolvedRecordRelationships(relationshipPath, baseRecordTypeDefinition).getRelationshipInfoPath();
  }

  @Override
  public List<RecordRelationshipInfo> getRelationshipInfoPathWithResolver(List<String> relationshipPath,
                                                                          SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
                                                                          SupportsReplicatedRecordTypeResolver recordTypeResolver)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException {
    // Uses the caller's resolver and passes no supplier, so filters are taken straight from
    // defaultFilterService when it is set.
    return getResolvedRecordRelationshipsWithResolver(relationshipPath, baseRecordTypeDefinition, recordTypeResolver)
        .getRelationshipInfoPath();
  }

  @Override
  public List<RecordRelationshipInfo> getRelationshipInfoPathWithResolver(List<String> relationshipPath,
                                                                          SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
                                                                          SupportsReplicatedRecordTypeResolver recordTypeResolver,
                                                                          EvaluatedDefaultFiltersSupplier evaluatedDefaultFiltersSupplier)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException {
    // With a supplier, each target's default filters come from the supplier rather than directly
    // from defaultFilterService.
    return getResolvedRecordRelationshipsWithResolver(relationshipPath, baseRecordTypeDefinition, recordTypeResolver,
        evaluatedDefaultFiltersSupplier).getRelationshipInfoPath();
  }

  public ResolvedRecordRelationships getResolvedRecordRelationships(List<String> relationshipPath,
                                                                    SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException {
    // Same as the resolver overloads, except that the resolver is built from the base type and the
    // call is not wrapped in tracing.
    SupportsReplicatedRecordTypeResolver resolver = supportsReplicatedRecordTypeResolverFactory.get(baseRecordTypeDefinition);

    return buildRecordRelationshipInfoMap(relationshipPath, baseRecordTypeDefinition,
        resolver, null);
  }

  /**
   * Runs the path walk inside a tracing span named from getOperationName.
   */
  public ResolvedRecordRelationships getResolvedRecordRelationshipsWithResolver(List<String> relationshipPath,
                                                                                SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
                                                                                SupportsReplicatedRecordTypeResolver recordTypeResolver,
                                                                                EvaluatedDefaultFiltersSupplier evaluatedDefaultFiltersSupplier)
      throws InvalidRelationshipException, InvalidTargetRecordTypeException {
    try {
      return TracingHelper.traceDangerousDebug(
          getOperationName("getResolvedRelationshipMapForPathWithResolver"),
          () -> buildRecordRelationshipInfoMap(relationshipPath, baseRecordTypeDefinition,
              recordTypeResolver, evaluatedDefaultFiltersSupplier));
    } catch (InvalidRelationshipException | InvalidTargetRecordTypeException | AppianRuntimeException e) {
      throw e;
    } catch (Exception e) {
      // Any other exception is replaced by a RuntimeException that carries the original's message
      // and its cause, not the original exception itself.
      throw new RuntimeException(e.getMessage(), e.getCause());
    }
  }

  public ResolvedRecordRelationships getResolvedRecordRelationshipsWithResolver(List<String> relationshipPath,
                                                                                SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
                                                                                SupportsReplicatedRecordTypeResolver recordTypeResolver)
      throws InvalidRelationshipException, InvalidTargetRecordTypeException {
    return getResolvedRecordRelationshipsWithResolver(relationshipPath, baseRecordTypeDefinition, recordTypeResolver,
        null);
  }

  @Override
  public RelatedRecordReferenceData getRelatedRecordReferenceData(List<String> relationshipPath,
                                                                  SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException {
    // Builds a resolver from the base type and delegates to the resolver overload.
    return getRelatedRecordReferenceDataWithResolver(relationshipPath, baseRecordTypeDefinition,
        supportsReplicatedRecordTypeResolverFactory.get(baseRecordTypeDefinition));
  }

  /**
   * Produces the record type that the path ends on, together with a map from relationship UUID to
   * relationship for every step. A null or empty path yields the base type and an empty map.
   */
  public RelatedRecordReferenceData getRelatedRecordReferenceDataWithResolver(List<String> relationshipPath,
                                                                              SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
                                                                              SupportsReplicatedRecordTypeResolver recordTypeResolver)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException {
    Map<String, ReadOnlyRecordRelationship> relationshipUuidToRelationship = new HashMap<>();
    SupportsReadOnlyReplicatedRecordType currentRecordTypeDefinition = baseRecordTypeDefinition;
    if (CollectionUtils.isNotEmpty(relationshipPath)) {
      List<RecordRelationshipInfo> recordRelationshipInfoPath =
          getRelationshipInfoPathWithResolver(relationshipPath, baseRecordTypeDefinition, recordTypeResolver);

      // A path that repeats a UUID would make toMap fail on the duplicate key; the merge function
      // keeps the first relationship instead.
      relationshipUuidToRelationship = recordRelationshipInfoPath.stream()
          .collect(Collectors.toMap(relationshipInfo -> relationshipInfo.getRecordRelationship().getUuid(),
              RecordRelationshipInfo::getRecordRelationship,
              (relationship1, relationship2) -> relationship1));

      // The info path always has one entry per path element, so the path's last index picks the
      // final step's target type.
      currentRecordTypeDefinition = recordRelationshipInfoPath.get(relationshipPath.size() - 1).getTargetRecordType();
    }

    return new RelatedRecordReferenceData(currentRecordTypeDefinition, relationshipUuidToRelationship, relationshipPath);
  }

  @Override
  public SupportsReadOnlyReplicatedRecordType getRelatedRecordType(List<String> relationshipPath,
                                                                   SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
                                                                   SupportsReplicatedRecordTypeResolver recordTypeResolver)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException {

    // The path must hold at least one UUID; with an empty path the info path is empty and the
    // lookup below would use index -1.
    List<RecordRelationshipInfo> relationshipInfoPath =
        getRelationshipInfoPathWithResolver(relationshipPath, baseRecordTypeDefinition, recordTypeResolver);
    RecordRelationshipInfo terminalRecordRelationshipInfo = relationshipInfoPath.get(relationshipInfoPath.size() - 1);

    return terminalRecordRelationshipInfo.getTargetRecordType();
  }

  /**
   * Walks the path in order, so each step is resolved against the target type of the step before
   * it, starting from the base type. For the path [r1, r2], r1 is looked up on the base type and
   * r2 on r1's target. The result holds the ordered list of per-step infos and a map of the
   * distinct UUIDs. An empty path yields an empty list and an empty map.
   */
  private ResolvedRecordRelationships buildRecordRelationshipInfoMap(List<String> relationshipPath,
                                                                     SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
                                                                     SupportsReplicatedRecordTypeResolver recordTypeResolver,
                                                                     EvaluatedDefaultFiltersSupplier evaluatedDefaultFiltersSupplier)
      throws InvalidRelationshipException, InvalidTargetRecordTypeException {

    Map<String, RecordRelationshipInfo> relationshipInfoByUuids = new HashMap<>();
    List<RecordRelationshipInfo> relationshipInfoPath = new ArrayList<>();
    SupportsReadOnlyReplicatedRecordType currRecordType = baseRecordTypeDefinition;

    for (String relationshipUuid : relationshipPath) {
      // A repeated UUID is built only once. Its later occurrences reuse the info built against the
      // source type where it first appeared.
      if (!relationshipInfoByUuids.containsKey(relationshipUuid)) {
        relationshipInfoByUuids.put(relationshipUuid, buildRecordRelationshipInfo(relationshipPath, relationshipUuid,
            currRecordType, recordTypeResolver, evaluatedDefaultFiltersSupplier));
      }
      RecordRelationshipInfo relationshipInfo = relationshipInfoByUuids.get(relationshipUuid);
      relationshipInfoPath.add(relationshipInfo);
      // Advancing the current type here is what makes the next UUID resolve on this step's target.
      currRecordType = relationshipInfo.getTargetRecordType();
    }

    // The list keeps duplicates and path order, while the map keeps one entry per distinct UUID.
    return new ResolvedRecordRelationships(relationshipInfoPath, relationshipInfoByUuids);
  }

  /**
   * Resolves one step: it finds the relationship on the source type, resolves the target type
   * through the resolver, and then computes the target's default filters. Privilege and not-found
   * errors from those calls become InvalidTargetRecordTypeException. An
   * InvalidRelationshipException from the relationship lookup passes through unwrapped, because it
   * is thrown before the try block.
   */
  private RecordRelationshipInfo buildRecordRelationshipInfo(List<String> relationshipPath,
                                                             String relationshipUuid,
                                                             SupportsReadOnlyReplicatedRecordType sourceRecordTypeDefinition,
                                                             SupportsReplicatedRecordTypeResolver recordTypeResolver,
                                                             EvaluatedDefaultFiltersSupplier evaluatedDefaultFiltersSupplier)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException {
    ReadOnlyRecordRelationship recordRelationship =
        getRelationshipFromDefinitionByUuid(sourceRecordTypeDefinition, relationshipUuid);
    String targetRecordTypeUuid = recordRelationship.getTargetRecordTypeUuid();

    try {
      // Resolving through the supplied resolver, rather than a fresh lookup, lets callers control
      // how target definitions are loaded.
      SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition =
          recordTypeResolver.getResolvedRecordTypeDefinition(targetRecordTypeUuid);

      Criteria defaultFilters = getEvaluatedDefaultFilters(
          evaluatedDefaultFiltersSupplier, targetRecordTypeDefinition, sourceRecordTypeDefinition, recordTypeResolver);

      return new RecordRelationshipInfo(sourceRecordTypeDefinition, targetRecordTypeDefinition, recordRelationship,
          defaultFilters);
    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(String.format(
            "Unable to resolve target record type from relationship path [%s] with base record type uuid [%s]",
            relationshipPath, sourceRecordTypeDefinition.getUuid()), e);
      }

      // The exception records the unresolvable target UUID, the relationship and the full path,
      // with the original error as its cause.
      throw new InvalidTargetRecordTypeException(targetRecordTypeUuid, recordRelationship, relationshipPath, e);
    }
  }

  /**
   * Gets evaluated default filters for the given <code>targetRecordTypeDefinition</code>.<br>
   * <br>
   * Returns null when the {@link #defaultFilterService} is not set. When either record type is a document record
   * type, a filter on the record document folder id is added to the default filters.
   *
   * @param evaluatedDefaultFiltersSupplier {@link EvaluatedDefaultFiltersSupplier}
   * @param targetRecordTypeDefinition {@link SupportsReadOnlyReplicatedRecordType} the target record type to
   *                                                                               get the default filters for
   * @param sourceRecordTypeDefinition {@link SupportsReadOnlyReplicatedRecordType} the source record type of the
   *     relationship
   * @return {@link Criteria} the default filters to be applied to the target record type when querying
   */
  private Criteria getEvaluatedDefaultFilters(EvaluatedDefaultFiltersSupplier evaluatedDefaultFiltersSupplier,
                                              SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition,
                                              SupportsReadOnlyReplicatedRecordType sourceRecordTypeDefinition,
                                              SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    // This null check comes first, so without a DefaultFilterService neither the supplier nor the
    // document folder filters are consulted.
    if (defaultFilterService == null) {
      return null;
    }
    // A supplier, when present, takes precedence over asking defaultFilterService directly; only
    // the direct call receives the resolver.
    Criteria defaultFilters = evaluatedDefaultFiltersSupplier != null
        ? evaluatedDefaultFiltersSupplier.getEvaluatedDefaultFilters(targetRecordTypeDefinition, defaultFilterService)
        : defaultFilterService.getEvaluatedDefaultFilters(targetRecordTypeDefinition, recordTypeResolver);

    // Document record types take the first branch even when the source is also a document type, so
    // the else branch applies only to non-document targets.
    if (targetRecordTypeDefinition.isDocumentRecordType()) {
      Long recordDocumentFolderId = getRecordDocumentFolderIdFromUuid(targetRecordTypeDefinition.getUuid());
      // One folder filter is added for each relationship on the target that points at the
      // documents record type. With two such relationships, two equality filters are ANDed onto
      // the existing filters, each wrapping the previous result.
      for (ReadOnlyRecordRelationship recordRelationshipCfg : targetRecordTypeDefinition.getRecordRelationshipCfgsReadOnly()) {
        if (KnownRecordType.DOCUMENTS_RECORD_TYPE.getUuid().equals(recordRelationshipCfg.getTargetRecordTypeUuid())) {
          // The field is addressed through the relationship, as "<relationship uuid>/" followed by
          // the folder-id field name, because it lives on the related documents type.
          defaultFilters = TypedValueQuery.TypedValueBuilder.LogicalOp.and(
              TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(String.format("%s/%s", recordRelationshipCfg.getUuid(),
              "SYSTEM_RECORD_TYPE_DOCUMENT_FIELD_folderId"),
              new TypedValue(Type.INTEGER.getTypeId(), recordDocumentFolderId)),
              defaultFilters);
        }
      }
    } else if (sourceRecordTypeDefinition.isDocumentRecordType()
        && KnownRecordType.DOCUMENTS_RECORD_TYPE.getUuid().equals(targetRecordTypeDefinition.getUuid())) {
      // This branch covers a step from a document record type to the documents record type itself.
      // The folder id therefore comes from the source type, and the filter names the folder-id
      // field directly, with no relationship prefix.
      Long recordDocumentFolderId = getRecordDocumentFolderIdFromUuid(sourceRecordTypeDefinition.getUuid());
      defaultFilters = TypedValueQuery.TypedValueBuilder.LogicalOp.and(
          TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq("SYSTEM_RECORD_TYPE_DOCUMENT_FIELD_folderId",
          new TypedValue(Type.INTEGER.getTypeId(), recordDocumentFolderId)),
          defaultFilters);
    }

    return defaultFilters;
  }

  /**
   * Prefixes the method name with the service name. For example,
   * "getResolvedRelationshipMapForPathWithResolver" becomes
   * "RecordRelationshipService#getResolvedRelationshipMapForPathWithResolver".
   */
  private String getOperationName(String methodName) {
    return String.format("RecordRelationshipService#%s", methodName);
  }

  /**
   * Builds an inverse relationship by swapping the two sides of its forward relationship. The
   * passed record type becomes the source and is taken to be the forward relationship's target;
   * the code does not verify this. Only the first relationship the config service returns for the
   * stripped UUID is used.
   */
  private ReadOnlyRecordRelationship createInverseRelationship(SupportsReadOnlyReplicatedRecordType forwardRelationshipTargetRecordType,
                                                               String inverseRelationshipUuid) throws InvalidRelationshipException {
    // Both services are checked before any lookup, so a missing service fails with
    // UnsupportedOperationException even for a UUID that would not resolve.
    checkOptionalServicesForRuntimeInverses(relationshipCfgService, "relationshipCfgService");
    checkOptionalServicesForRuntimeInverses(replicatedRtdService, "replicatedRtdService");

    // The replace call removes every occurrence of the suffix, not only the trailing one, to
    // recover the forward UUID.
    String forwardRelationshipUuid = inverseRelationshipUuid.replace("__APPIAN_INVERSE__", "");
    Iterator<ReadOnlyRecordRelationship> forwardRelationships = relationshipCfgService
        .getByUuids(Collections.singleton(forwardRelationshipUuid))
        .iterator();
    // When no forward relationship exists, the error reports the inverse UUID the caller asked for
    // rather than the stripped one.
    if (!forwardRelationships.hasNext()) {
      throw new InvalidRelationshipException(forwardRelationshipTargetRecordType, inverseRelationshipUuid);
    }
    ReadOnlyRecordRelationship forwardRelationship = forwardRelationships.next();
    SupportsReadOnlyReplicatedRecordType forwardRelationshipSourceRecordType;
    // Any failure while loading the forward source type becomes an IllegalStateException, not an
    // InvalidRelationshipException.
    try {
      forwardRelationshipSourceRecordType =
          replicatedRtdService.getById_readOnly(forwardRelationship.getSourceRecordTypeId());
    } catch (Exception e) {
      throw new IllegalStateException(
          "Failed to get the inverse Record Type for \""
              + forwardRelationshipTargetRecordType.getUuid()
              + "\":\""
              + forwardRelationshipUuid
              + "\"", e);
    }
    RuntimeInverseRecordRelationship inverseRelationship = new RuntimeInverseRecordRelationship();
    inverseRelationship.setUuid(inverseRelationshipUuid);
    inverseRelationship.setRelationshipName(forwardRelationship.getRelationshipName()
        + "__APPIAN_INVERSE__");
    // The relationship type is mirrored through getInverse, and the name reuses the forward name
    // with the suffix appended.
    inverseRelationship.setRelationshipType(forwardRelationship.getRelationshipType().getInverse());
    // The sides are swapped: the inverse starts at the forward target and uses the forward
    // target's field as its source field.
    inverseRelationship.setSourceRecordTypeId(forwardRelationshipTargetRecordType.getId());
    inverseRelationship.setSourceRecordTypeFieldUuid(forwardRelationship.getTargetRecordTypeFieldUuid());
    // The inverse ends at the forward source type and uses the forward source's field as its
    // target field.
    inverseRelationship.setTargetRecordTypeUuid(forwardRelationshipSourceRecordType.getUuid());
    inverseRelationship.setTargetRecordTypeFieldUuid(forwardRelationship.getSourceRecordTypeFieldUuid());
    return inverseRelationship;
  }

  /**
   * Shared by both required services. A null service means runtime inverses cannot be built, and
   * the message names the field that was missing.
   */
  private void checkOptionalServicesForRuntimeInverses(Object service, String serviceName) {
    if (service == null) {
      throw new UnsupportedOperationException("This service is unable to handle runtime inverse relationships because " +
          "the \"" + serviceName + "\" field wasn't initialized. Perhaps you're trying to take advantage of runtime " +
          "inverse relationships in an unsupported environment such as Serverless SAIL?");
    }
  }

  /**
   * Derives the folder's content UUID by prefixing "doc_" to the record type UUID, so a record
   * type "abc" maps to "doc_abc". The content version service then returns that folder's id.
   */
  private Long getRecordDocumentFolderIdFromUuid(String documentRecordTypeUuid) {
    String recordDocumentFolderUuid = "doc_" + documentRecordTypeUuid;
    return contentVersionService.getIdByUuid(recordDocumentFolderUuid);
  }
}
