/*
 * Declares what each relationship tracker offers: recording props to query, to hydrate, or both at
 * once, reading those lists and the relationship path, reaching the root tracker, and setting or
 * reading a nested N-to-M flag.
 */
package com.torneno.record.query.projection.tracker;

import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.query.ComplexRecordProjection;

import java.util.List;

/**
 * Tracks the related props to hydrate and query for a singular relationship in a projection tree.
 */
public interface TracksRelatedPropProjections {

    void addRelatedPropProjection(ComplexRecordProjection prop);
    void addRelatedPropToHydrate(ComplexRecordProjection prop);
    void addRelatedPropToQuery(ComplexRecordProjection prop);
    void setHasNestedNToMRelationship(boolean hasNestedNToMRelationship);
    TracksRelatedPropProjections getTopLevelTracker();
    List<RecordRelationshipInfo> getRecordRelationshipInfos();
    List<ComplexRecordProjection> getRelatedPropsToHydrate();
    List<ComplexRecordProjection> getRelatedPropsToQuery();
    boolean hasNestedNToMRelationship();
}
