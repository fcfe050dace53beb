package com.torneno.record.query.projection.tracker;

import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.query.ComplexRecordProjection;

import java.util.ArrayList;
import java.util.List;

/*
 * A non-top level tracker that delegates adding related props to query to the top level tracker, while tracking
 * related props to hydrate itself.
 */
public class RelatedPropsTracker extends RelatedPropsTrackerBase {

  /**
   * The first argument is stored as the top-level tracker. The path is the parent's path plus this
   * relationship.
   */
  public RelatedPropsTracker(TracksRelatedPropProjections relatedPropsTracker,
    List<RecordRelationshipInfo> recordRelationshipInfos, RecordRelationshipInfo recordRelationshipInfo) {
    this.topLevelTracker = relatedPropsTracker;
    // Copied so that appending this relationship does not change the parent's list.
    this.recordRelationshipInfos = new ArrayList<>(recordRelationshipInfos);
    this.recordRelationshipInfos.add(recordRelationshipInfo);
  }

  @Override
  public void addRelatedPropProjection(ComplexRecordProjection prop) {
    // Queries are collected once at the top level, while hydration stays with this nested tracker.
    topLevelTracker.addRelatedPropToQuery(prop);
    this.addRelatedPropToHydrate(prop);
  }

  @Override
  public void addRelatedPropToQuery(ComplexRecordProjection prop) {
    topLevelTracker.addRelatedPropToQuery(prop);
  }

}
