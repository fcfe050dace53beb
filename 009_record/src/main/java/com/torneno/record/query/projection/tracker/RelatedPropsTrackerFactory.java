package com.torneno.record.query.projection.tracker;

import com.torneno.record.domain.RecordRelationshipInfo;

public class RelatedPropsTrackerFactory {
  public TracksRelatedPropProjections createRelatedPropsTracker(
    TracksRelatedPropProjections parentRelatedPropsTracker, RecordRelationshipInfo recordRelationshipInfo,
    boolean isRelationshipNToM) {
    // Checked first, so an N-to-M relationship always gets a no-op tracker, whatever its parent.
    if (isRelationshipNToM) {
      // Any nested relationships under an N to M relationship cannot be hydrated so we use a no-op tracker
      return getNoOpRelatedPropsTracker();
    }
    // A no-op parent starts a fresh top-level tracker instead of calling its throwing
    // getTopLevelTracker.
    if (parentRelatedPropsTracker instanceof NoOpRelatedPropsTracker) {
      return new TopLevelRelatedPropsTracker(recordRelationshipInfo);
    }
    return new RelatedPropsTracker(parentRelatedPropsTracker.getTopLevelTracker(),
      parentRelatedPropsTracker.getRecordRelationshipInfos(), recordRelationshipInfo);
  }

  /**
   * Returns a new instance on every call.
   */
  public TracksRelatedPropProjections getNoOpRelatedPropsTracker() {
    return new NoOpRelatedPropsTracker();
  }
}
