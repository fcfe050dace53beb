/*
 * Represents one related-record branch of a query selection tree: a relationship path plus the
 * child selection nodes gathered under it. Children are appended in place through addChild and
 * addChildren, and merge combines another related selection into one over this path. Equality and
 * hashing use both the path and the ordered child list, so the same children in a different order
 * make the nodes unequal.
 */
package com.torneno.record.query.selection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class RelatedSelection implements QuerySelectionParentNode {

    private final List<String> relationshipPath;
    private final List<QuerySelectionNode> children;

    public RelatedSelection(List<String> relationshipPath) {
        this.relationshipPath = relationshipPath;
        this.children = new ArrayList<>();
    }

    /**
     * Reuses the source's path and child list references instead of copying them; merge builds its
     * result through this constructor.
     */
    private RelatedSelection(RelatedSelection relatedSelection) {
        this.relationshipPath = relatedSelection.getRelationshipPath();
        this.children = relatedSelection.getChildren();
    }

    @Override
    public List<QuerySelectionNode> getChildren() {
        return children;
    }

    @Override
    public void addChildren(List<QuerySelectionNode> children) {
        this.children.addAll(children);
    }

    @Override
    public void addChild(QuerySelectionNode child) {
        this.children.add(child);
    }

    @Override
    public String getValue() {
        // Returns the last path segment, so ["a","b"] yields "b"; an empty path makes get(-1)
        // throw IndexOutOfBoundsException.
        return relationshipPath.get(relationshipPath.size() - 1);
    }

    public boolean isBaseRecordField() {
        return false;
    }

    public List<String> getRelationshipPath() {
        return relationshipPath;
    }

    public String getRelationshipPathAsString() {
        // Joins segments with slashes, so ["a","b"] becomes "a/b".
        return String.join("/", relationshipPath);
    }

    public QuerySelectionParentNode merge(QuerySelectionParentNode querySelection) {
        // Only another RelatedSelection can be merged; its children are appended after this one's,
        // and its own path is not consulted.
        if (querySelection instanceof RelatedSelection otherRelatedSelection) {
            RelatedSelection mergedRelatedSelection = new RelatedSelection(this);
            mergedRelatedSelection.addChildren(otherRelatedSelection.getChildren());
            return mergedRelatedSelection;
        }
        throw new UnsupportedOperationException("Cannot merge a querySelection of type " + querySelection.getClass() + " with a RelatedSelection");
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        final RelatedSelection that = (RelatedSelection) o;
        return relationshipPath.equals(that.relationshipPath) && children.equals(that.children);
    }

    @Override
    public int hashCode() { return Objects.hash(relationshipPath, children); }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
