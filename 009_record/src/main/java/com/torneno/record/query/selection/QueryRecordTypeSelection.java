package com.torneno.record.query.selection;

import com.torneno.common.query.Criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * DTO to hold the selection fields for a Query Record Type Expr.
 */
public class QueryRecordTypeSelection {
  private final List<String> queryInfos;
  private final List<QuerySelectionNode> querySelectionNodes;
  private final RelatedRecordDataConfigs relatedRecordDataConfigs;
  private final boolean hasExplicitSelection;

  public QueryRecordTypeSelection(
    List<QuerySelectionNode> querySelectionNodes, RelatedRecordDataConfigs relatedRecordDataConfigs,
    boolean hasExplicitSelection) {
    // Computed once, so later changes to the node list show in getQuerySelectionNodes but not in
    // the queryInfos.
    this.queryInfos = convertToQueryInfoList(querySelectionNodes);
    this.querySelectionNodes = querySelectionNodes;
    this.relatedRecordDataConfigs = relatedRecordDataConfigs;
    this.hasExplicitSelection = hasExplicitSelection;
  }

  public QueryRecordTypeSelection(
    List<QuerySelectionNode> querySelectionNodes, boolean hasExplicitSelection) {
    this.queryInfos = convertToQueryInfoList(querySelectionNodes);
    this.querySelectionNodes = querySelectionNodes;
    // Gives this constructor a default config object so that the related-config getter never
    // returns null.
    this.relatedRecordDataConfigs = new RelatedRecordDataConfigs();
    this.hasExplicitSelection = hasExplicitSelection;
  }

  /**
   * Returns the string[] for "queryInfos" needed for querying the queryRecordType function. These are just
   * a list of all the fields that are being selected, paired with any relationship UUIDs or fields to be hydrated as
   * "relationshipUuid/fieldUuid" format. The IDs of any related records to be hydrated can be used in
   * relationship clauses to "connect" the base records with its related records.
   *
   * @return a String[] of all the base/related records to select in the initial query
   */
  public String[] getQueryInfos() {
    // A new array is built on each call, so callers may change it.
    return queryInfos.toArray(new String[0]);
  }

  public String[] getBaseRecordQueryInfos() {
    // Entries without "/" come from top-level non-parent nodes. This assumes field UUIDs
    // themselves never contain "/".
    return queryInfos.stream()
      .filter(queryInfo -> !queryInfo.contains("/"))
      .toArray(String[]::new);
  }

  public List<QuerySelectionNode> getQuerySelectionNodes() {
    return querySelectionNodes;
  }

  public RelatedRecordDataConfigs getRelatedRecordDataConfigs() {
    return relatedRecordDataConfigs;
  }

  public List<Criteria> getRelatedSelectionCriteria() {
    return relatedRecordDataConfigs.getCriteriaList();
  }

  public boolean hasExplicitSelection() { return hasExplicitSelection; }

  private List<String> convertToQueryInfoList(List<QuerySelectionNode> nodes) {
    List<String> queryInfos = new ArrayList<>();
    for (QuerySelectionNode node : nodes) {
      // Recursion prefixes each nested entry with its parent's UUID. Example: parent "r1" holding
      // "f1" and parent "r2" holding "f2" gives "r1/f1" and "r1/r2/f2".
      if (node instanceof QuerySelectionParentNode) {
        List<String> nestedFieldUuids = convertToQueryInfoList(
          ((QuerySelectionParentNode) node).getChildren());
        String relationshipUuid = node.getValue();
        List<String> nestedQueryInfos = nestedFieldUuids.stream()
          .map(fieldUuid -> String.join("/", relationshipUuid, fieldUuid))
          .collect(Collectors.toList());
        // A parent with no children adds nothing, not even its own UUID.
        queryInfos.addAll(nestedQueryInfos);
      } else {
        queryInfos.add(node.getValue());
      }
    }
    return queryInfos;
  }
}
