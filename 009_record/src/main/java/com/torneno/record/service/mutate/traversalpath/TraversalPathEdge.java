/*
 * Holds one relationship step of a traversal path, keeping the two type names, the relationship
 * name and whether the relationship is non-cascading.
 */
package com.torneno.record.service.mutate.traversalpath;

import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.UpdateBehavior;

public class TraversalPathEdge implements TraversalPathSegment {

    private final String parentRecordTypeName;

    private final String childRecordTypeName;

    private final boolean isNonCascading;

    private final String relationshipName;

    public TraversalPathEdge(String parentRecordTypeName, String childRecordTypeName, ReadOnlyRecordRelationship relationship) {
        this.parentRecordTypeName = parentRecordTypeName;
        this.childRecordTypeName = childRecordTypeName;
        // Resolved once here; any other update behavior, null included, counts as cascading.
        this.isNonCascading = UpdateBehavior.NON_CASCADING.equals(relationship.getUpdateBehavior());
        this.relationshipName = relationship.getRelationshipName();
    }

    public String getParentRecordTypeName() {
        return parentRecordTypeName;
    }

    public String getChildRecordTypeName() {
        return childRecordTypeName;
    }

    public boolean isNonCascading() {
        return isNonCascading;
    }

    @Override
    public String toString() {
        // A dot plus the relationship name, such as .items, so segments join directly after the
        // base type name.
        return String.format(".%s", relationshipName);
    }
}
