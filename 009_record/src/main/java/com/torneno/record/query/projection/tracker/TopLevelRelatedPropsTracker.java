/*
 * Roots a tracker tree: it starts its relationship path with the one given relationship and
 * returns itself as the top-level tracker, so child trackers send their query props here.
 */
package com.torneno.record.query.projection.tracker;

import com.torneno.record.domain.RecordRelationshipInfo;

import java.util.ArrayList;
import java.util.List;

public class TopLevelRelatedPropsTracker extends RelatedPropsTrackerBase {
  public TopLevelRelatedPropsTracker(RecordRelationshipInfo relationship) {
    super();
    this.recordRelationshipInfos = new ArrayList<>(List.of(relationship));
  }
  @Override
  public TracksRelatedPropProjections getTopLevelTracker() {
    return this;
  }

}
