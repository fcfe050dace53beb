/*
 * Finds the relationship path shared by all filter fields by loading each field's segments, with
 * any leading '&' stripped, into a prefix tree. The walk goes down from the root while there is
 * exactly one branch and stops before a segment with no children.
 */
package com.torneno.record.query;

import com.torneno.common.query.Filter;
import com.torneno.record.domain.RecordPropertyQueryInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeCommonPathCalculator implements CommonRelationshipPathCalculator {

  @Override
  public List<String> getLongestCommonRelationshipPath(List<Filter> filters) {
    TreeNode node = new TreeNode();
    for (Filter filter : filters) {
      RecordPropertyQueryInfo queryInfo;
      if (filter.getField().startsWith("&")) {
        queryInfo = new RecordPropertyQueryInfo(
            filter.getField().substring("&".length()));
      } else {
        queryInfo = new RecordPropertyQueryInfo(filter.getField());
      }
      node.insert(queryInfo.getQueryInfoAsList());
    }
    // No filters, or filters that diverge at their first segment, leave the root returning an
    // empty string, so an empty list is returned.
    String longestCommonPathString = node.getLongestCommonRelationshipPath();
    if (longestCommonPathString.isEmpty()) {
      return Collections.emptyList();
    }
    RecordPropertyQueryInfo pathQueryInfo = new RecordPropertyQueryInfo(longestCommonPathString);
    return pathQueryInfo.getQueryInfoAsList();
  }

  private final class TreeNode {
    private Map<String, TreeNode> childrenMap;

    private TreeNode() {
      childrenMap = new HashMap<>();
    }

    /**
     * True for a node with no children, which is the last segment of an inserted path.
     */
    private boolean isRelationshipNode() {
      return childrenMap.isEmpty();
    }

    private void insert(List<String> queryInfo) {
      if (queryInfo.size() > 0) {
        String uuid = queryInfo.get(0);
        // Shared prefixes reuse the existing child, so duplicate filters leave the tree unchanged.
        if (!childrenMap.containsKey(uuid)) {
          childrenMap.put(uuid, new TreeNode());
        }
        TreeNode childNode = childrenMap.get(uuid);
        childNode.insert(queryInfo.subList(1, queryInfo.size()));
      }
    }

    /**
     * Example: paths [r1, f1] and [r1, f2]; the root's only child r1 has children, r1 itself has
     * two and returns '', so joining gives 'r1/' with a trailing delimiter.
     */
    private String getLongestCommonRelationshipPath() {
      String longestCommonRelationshipPath = "";
      if (this.hasSingleChild()) {
        Map.Entry<String, TreeNode> uuidToNode = this.getSingleChild();
        TreeNode onlyChild = uuidToNode.getValue();
        String uuidOfChild = uuidToNode.getKey();
        if (!onlyChild.isRelationshipNode()) {
          String childPath = onlyChild.getLongestCommonRelationshipPath();
          longestCommonRelationshipPath = String.join("/", uuidOfChild, childPath);
        }
      }
      return longestCommonRelationshipPath;
    }

    private boolean hasSingleChild() {
      return this.childrenMap.size() == 1;
    }

    private Map.Entry<String, TreeNode> getSingleChild() {
      List<Map.Entry<String, TreeNode>> entries = new ArrayList<>(this.childrenMap.entrySet());
      return entries.get(0);
    }

  }
}
