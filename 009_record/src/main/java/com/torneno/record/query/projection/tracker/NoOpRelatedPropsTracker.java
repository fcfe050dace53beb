package com.torneno.record.query.projection.tracker;

import com.torneno.record.query.ComplexRecordProjection;

/*
* Used to represent a relationship which is nested within an n to m relationship. We cannot support hydrating these
* relationships so we can use a noop tracker so that these are never hydrated
* */
public class NoOpRelatedPropsTracker extends RelatedPropsTrackerBase {

  /**
   * Every add throws, so callers must create no children under this tracker. The factory checks
   * for it before calling getTopLevelTracker.
   */
  @Override
  public void addRelatedPropProjection(ComplexRecordProjection prop) {
    throw new UnsupportedOperationException(
      "Internal error: Cannot add related props to hydrate to NoOpRelatedPropsTracker");
  }

  @Override
  public void addRelatedPropToHydrate(ComplexRecordProjection prop) {
    throw new UnsupportedOperationException(
      "Internal error: Cannot add related props to hydrate to NoOpRelatedPropsTracker");
  }

  @Override
  public void addRelatedPropToQuery(ComplexRecordProjection prop) {
    throw new UnsupportedOperationException(
      "Internal error: Cannot add related props to query to NoOpRelatedPropsTracker");
  }

  /**
   * This throws, so the factory must test for a no-op parent before asking for its top-level
   * tracker.
   */
  @Override
  public TracksRelatedPropProjections getTopLevelTracker() {
    throw new UnsupportedOperationException("Internal error: Cannot get top level tracker from NoOpRelatedPropsTracker");
  }
}
