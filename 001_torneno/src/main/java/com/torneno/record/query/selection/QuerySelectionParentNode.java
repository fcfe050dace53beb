/*
 * Selection node with child nodes and a relationship path; children can be added one at a time or
 * as a list.
 */
package com.torneno.record.query.selection;

import java.util.List;

public interface QuerySelectionParentNode extends QuerySelectionNode {

  List<QuerySelectionNode> getChildren();

  List<String> getRelationshipPath();

  void addChildren(List<QuerySelectionNode> children);

  void addChild(QuerySelectionNode querySelectionNode);

  QuerySelectionParentNode merge(QuerySelectionParentNode otherQuerySelectionParentNode);
}
