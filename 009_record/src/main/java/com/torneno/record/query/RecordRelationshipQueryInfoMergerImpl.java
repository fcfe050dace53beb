/*
 * Builds the full set of query info strings for a record type by walking its relationships
 * depth-first. The type's own field infos come first, then bare references for relationships whose
 * target adds nothing, then each related type's infos prefixed with the relationship that reaches
 * them. Each level of recursion carries a per-branch set of relationships already used and, when
 * short-circuiting is on, a stack of resolved hops that detects paths returning to where they
 * began. The resolver is fetched once per public call and held in a shared field, which is why
 * both entry points are synchronized.
 */
package com.torneno.record.query;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class RecordRelationshipQueryInfoMergerImpl implements RecordRelationshipQueryInfoMerger, Serializable {

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = Logger.getLogger(RecordRelationshipQueryInfoMergerImpl.class);

  /**
   * Transient, so these are null after deserialization; a null factory is handled at each call and
   * simply yields no resolver.
   */
  private final transient SupportsReplicatedRecordTypeResolverFactory resolverFactory;
  private final transient RecordRelationshipService relationshipService;

  /**
   * Set at the start of each public call and read by getRecordRelationshipInfos throughout the
   * recursion; when null, no hops resolve and self-reference detection never fires.
   */
  private transient SupportsReplicatedRecordTypeResolver resolver;

  public RecordRelationshipQueryInfoMergerImpl(
      SupportsReplicatedRecordTypeResolverFactory resolverFactory, RecordRelationshipService relationshipService) {
    this.resolverFactory = resolverFactory;
    this.relationshipService = relationshipService;
  }

  /**
   * Starts the traversal with an empty visited set and an empty path; both flags pass unchanged
   * through every level of recursion.
   */
  @Override
  public synchronized Set<String> mergeQueryInfosForRecordType(DiscoveryQueryInfoProvider provider,
      String recordTypeUuid,
      boolean omitRelationshipReferences,
      boolean shortCircuitRepeatCircles) {
    // Fetched per call rather than at construction, so each merge uses whatever resolver the
    // factory supplies at that moment.
    resolver = resolverFactory == null ? null : resolverFactory.get();
    return mergeQueryInfosForRecordType(provider, recordTypeUuid, new HashSet<>(), omitRelationshipReferences,
        shortCircuitRepeatCircles, new Stack<>());
  }

  /**
   * Uses the given flag both to omit relationship references and to short-circuit repeated cycles.
   */
  public synchronized Set<String> mergeQueryInfosForRecordType(DiscoveryQueryInfoProvider provider,
      String recordTypeUuid,
      boolean postProcessorEnhancementsEnabled) {
    resolver = resolverFactory == null ? null : resolverFactory.get();
    return mergeQueryInfosForRecordType(provider, recordTypeUuid, new HashSet<>(), postProcessorEnhancementsEnabled,
        postProcessorEnhancementsEnabled, new Stack<>());
  }

  /**
   * For each relationship, query Discovery to retrieve QI's of related Record type and append to QI of relationship.
   */
  private Set<String> mergeQueryInfosForRecordType(DiscoveryQueryInfoProvider provider, String recordTypeUuid,
      Set<DiscoveryQueryInfoProvider.DiscoveryRelationshipData> visitedRelationshipDatas,
      boolean omitRelationshipReferences, boolean shortCircuitRepeatCircles,
      Stack<RecordRelationshipInfoForMerger> visitedRelationshipsOnPath) {

    Set<String> fieldQueryInfos = provider.getFieldQueryInfos(recordTypeUuid);
    Set<String> relationshipQueryInfos = new LinkedHashSet<>(); // preserve order
    Set<String> relatedQueryInfos = new LinkedHashSet<>(); // preserve order

    Set<DiscoveryQueryInfoProvider.DiscoveryRelationshipData> relationshipDataSet =
        provider.getRecordRelationshipData(recordTypeUuid);
    for (DiscoveryQueryInfoProvider.DiscoveryRelationshipData relationshipData : relationshipDataSet) {

      // A relationship already used higher on this branch would recurse forever; skipping it
      // breaks the cycle and drops it entirely, not even as a bare reference.
      if (visitedRelationshipDatas.contains(relationshipData)) {
        continue;
      }

      // Cycle Detection: add current Relationship to visited set
      Set<DiscoveryQueryInfoProvider.DiscoveryRelationshipData> visitedRelationshipDatasWithCurrent = new HashSet<>(
          visitedRelationshipDatas);
      // Copied per relationship so siblings do not see each other's entries; visited tracks only
      // the current path, so a relationship can still appear under different branches.
      visitedRelationshipDatasWithCurrent.add(relationshipData);

      String relationshipQueryInfo = relationshipData.getQueryInfo();
      String targetRecordTypeUuid = relationshipData.getTargetRecordTypeUuid();

      // Filled by isOnSelfReferencingRelationshipPath with the parent path plus this
      // relationship's hops; if short-circuiting is off or no hops resolve, it stays empty and the
      // child starts with an empty path.
      Stack<RecordRelationshipInfoForMerger> updatedRelationshipPath = new Stack<>();
      // When we detect a self-referencing relationship,
      // we do not need to fetch related fields from it,
      // since it would not add value.
      // Note : this logic will only omit fetching of related fields from a self-referencing column,
      // related fields from other columns of the same record type can still be fetched.
      if (shortCircuitRepeatCircles
          && isOnSelfReferencingRelationshipPath(visitedRelationshipsOnPath,
              relationshipData,
              updatedRelationshipPath)) {
        continue; // omit this relationship
      }

      // Invalid relationships and ones targeting the current type are not expanded; they reach the
      // empty case below and can only survive as bare references.
      Set<String> relatedQueryInfosForTargetRecordType = (relationshipData.isValid()
          && !targetRecordTypeUuid.equals(recordTypeUuid))
              ? mergeQueryInfosForRecordType(provider, targetRecordTypeUuid,
                  visitedRelationshipDatasWithCurrent, omitRelationshipReferences,
                  shortCircuitRepeatCircles, updatedRelationshipPath)
              : new LinkedHashSet<>();

      // A relationship whose target contributes nothing is kept as a bare reference unless
      // references are omitted; one with related infos appears only through its prefixed entries.
      if (CollectionUtils.isEmpty(relatedQueryInfosForTargetRecordType)) {
        if (!omitRelationshipReferences) {
          relationshipQueryInfos.add(relationshipQueryInfo);
        }
        continue;
      }

      relatedQueryInfos
          .addAll(combineRelationshipWithRelatedQueryInfos(relationshipQueryInfo, relatedQueryInfosForTargetRecordType));
    }

    // LinkedHashSet keeps the order fields, bare references, related infos, and drops duplicates
    // that arrive through different relationships.
    Set<String> queryInfos = new LinkedHashSet<>();
    queryInfos.addAll(fieldQueryInfos);
    queryInfos.addAll(relationshipQueryInfos);
    queryInfos.addAll(relatedQueryInfos);

    return queryInfos;
  }

  /**
   * Replays this relationship's resolved hops on a copy of the path: widening hops are pushed, and
   * a to-one hop that exactly reverses the top is popped. It reports a self-reference only when
   * that pop happens on the last hop and the popped entry was a first hop. Example: path [A→B
   * one-to-many], then B→A many-to-one with swapped fields reverses the top, pops on hop 0 of 1,
   * and returns true.
   */
  private boolean isOnSelfReferencingRelationshipPath(Stack<RecordRelationshipInfoForMerger> visitedRelationshipsOnPath,
      DiscoveryQueryInfoProvider.DiscoveryRelationshipData relationshipData,
      Stack<RecordRelationshipInfoForMerger> updatedRelationshipPath) {
    List<RecordRelationshipInfo> relationshipInfos = getRecordRelationshipInfos(relationshipData);
    if (!relationshipInfos.isEmpty()) {
      updatedRelationshipPath.addAll(visitedRelationshipsOnPath);

      for (int i = 0; i < relationshipInfos.size(); i++) {
        RecordRelationshipInfo info = relationshipInfos.get(i);
        // The emptiness check guards this peek, and contracting requires isInverse, so the peek in
        // the contracting branch never runs on an empty stack.
        boolean isInverse = !updatedRelationshipPath.isEmpty()
            && isInverseRelationship(info, updatedRelationshipPath.peek().recordRelationshipInfo);
        RelationshipType relationshipType = info.getRecordRelationship().getRelationshipType();
        if (isExpandingQuerySet(relationshipType, isInverse)) {
          // wasMultiHop is true for every hop after the first of a multi-hop relationship.
          updatedRelationshipPath.push(new RecordRelationshipInfoForMerger(info, i > 0));
        } else if (isContractingQuerySet(relationshipType, isInverse)) {
          boolean topOfStackWasMultiHop = updatedRelationshipPath.peek().wasMultiHop;
          updatedRelationshipPath.pop();
          // If we detect a self-referencing relationship,
          // we do not need to fetch related fields from it, since it would not add value.
          // There are special considerations for relationships that come from using the path resolution functionality.
          // These expand out into multiple constituent hops, making it more complicated to detect a cycle.
          // At the moment, sub-cycles that end at the final hop of a multihop path are detected and short circuited.
          // TODO: Find and short-circuit sub-cycles in the midsections of multi-hop relationships.
          if (!topOfStackWasMultiHop && i == relationshipInfos.size() - 1) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private record RecordRelationshipInfoForMerger(RecordRelationshipInfo recordRelationshipInfo, boolean wasMultiHop) {}

  /**
   * True only when the types are each other's inverse and the source and target field uuids are
   * swapped, meaning this hop walks back along the same link as the top of the path.
   */
  boolean isInverseRelationship(RecordRelationshipInfo currentRelationship, RecordRelationshipInfo topOfPath) {
    RelationshipType currentRelationshipType = currentRelationship.getRecordRelationship().getRelationshipType();
    return currentRelationshipType.getInverse().equals(topOfPath.getRecordRelationship().getRelationshipType())
        && currentRelationship.getRecordRelationship().getSourceRecordTypeFieldUuid()
            .equals(topOfPath.getRecordRelationship().getTargetRecordTypeFieldUuid())
        && currentRelationship.getRecordRelationship().getTargetRecordTypeFieldUuid()
            .equals(topOfPath.getRecordRelationship().getSourceRecordTypeFieldUuid());
  }

  /**
   * Any N-to-many hop expands; one-to-one expands only when it does not reverse the previous hop.
   */
  private static boolean isExpandingQuerySet(RelationshipType relationshipType, boolean isInverse) {
    return RelationshipType.isNToMany(relationshipType)
        || (RelationshipType.ONE_TO_ONE.equals(relationshipType) && !isInverse);
  }

  /**
   * Only an N-to-one hop that reverses the top of the path contracts; other N-to-one hops neither
   * push nor pop.
   */
  private static boolean isContractingQuerySet(RelationshipType relationshipType, boolean isInverse) {
    return RelationshipType.isNToOne(relationshipType) && isInverse;
  }

  private List<RecordRelationshipInfo> getRecordRelationshipInfos(
      DiscoveryQueryInfoProvider.DiscoveryRelationshipData currentRelationship) {
    // Without a resolver, or when one of the caught exceptions occurs, an empty list comes back
    // and the caller treats the relationship as not self-referencing.
    if (resolver == null) {
      return List.of();
    }
    try {
      SupportsReadOnlyReplicatedRecordType recordType = resolver
          .getResolvedRecordTypeDefinition(currentRelationship.getBaseRecordTypeUuid());
      // The resolver receives the relationship query info without its leading '&'.
      RecordPropertyQueryInfo recordPropertyQueryInfo = new RecordPropertyQueryInfo(removeRelationshipQueryInfoPrefix(
          currentRelationship.getQueryInfo()));
      List<RecordRelationshipInfo> relationshipInfos = resolver.getRecordRelationshipInfosWithProperty(recordType,
          recordPropertyQueryInfo, relationshipService, false);
      return relationshipInfos;
    } catch (InsufficientPrivilegesException | ObjectNotFoundException | AppianRuntimeException e) {
      LOG.debug("Failed to get relationships for Record Type with uuid "
          + currentRelationship.getBaseRecordTypeUuid(), e);
    }
    return List.of();
  }

  /**
   * Example: relationship '&r1' with related {'f1', '&r2'} gives {'r1/f1', '&r1/r2'}; fields lose
   * the relationship's '&', while nested relationships keep it at the front.
   */
  private Set<String> combineRelationshipWithRelatedQueryInfos(String relationshipQueryInfo,
      Set<String> relatedQueryInfos) {
    return relatedQueryInfos.stream()
        .map(relatedQueryInfo -> isRelationshipQueryInfo(relatedQueryInfo)
            ? constructRelatedRelationshipQueryInfo(relationshipQueryInfo, relatedQueryInfo)
            : constructRelatedFieldQueryInfo(relationshipQueryInfo, relatedQueryInfo))
        .collect(Collectors.toCollection(LinkedHashSet::new)); // preserve order
  }

  /**
   * A leading '&' is what separates relationship infos from field infos throughout this class.
   */
  private boolean isRelationshipQueryInfo(String queryInfo) {
    return queryInfo.startsWith("&");
  }

  private String constructRelatedRelationshipQueryInfo(String relationshipQueryInfo1, String relationshipQueryInfo2) {
    return joinWithRelationshipQueryInfoDelimiter(relationshipQueryInfo1,
        removeRelationshipQueryInfoPrefix(relationshipQueryInfo2));
  }

  private String constructRelatedFieldQueryInfo(String relationshipQueryInfo, String fieldQueryInfo) {
    return joinWithRelationshipQueryInfoDelimiter(removeRelationshipQueryInfoPrefix(relationshipQueryInfo),
        fieldQueryInfo);
  }

  private String removeRelationshipQueryInfoPrefix(String relationshipQueryInfo) {
    return relationshipQueryInfo.substring("&".length());
  }

  private String joinWithRelationshipQueryInfoDelimiter(String relationshipQueryInfo, String nestedQueryInfo) {
    return String.join("/", relationshipQueryInfo, nestedQueryInfo);
  }
}
