/*
 * Holds the shared state of a relationship tracker: a list of projections to hydrate, a list to
 * query, the relationship path, a nested N-to-M flag and a link to the top-level tracker. Every
 * getter returns the live list, so callers see and can change the tracker's state.
 * addRelatedPropProjection records a prop by calling the two single-list adders on this, so a
 * subclass that overrides either adder changes where combined adds go as well.
 */
package com.torneno.record.query.projection.tracker;

import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.query.ComplexRecordProjection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/*
* Contains base functionality to add, get, and track related props to be hydrated and queried via a projection in a
* record query.
* */
public abstract class RelatedPropsTrackerBase implements TracksRelatedPropProjections {

  /**
   * Stays null unless a subclass assigns it or overrides getTopLevelTracker.
   */
  TracksRelatedPropProjections topLevelTracker = null;
  List<ComplexRecordProjection> relatedPropsToHydrate = new ArrayList<>();
  List<ComplexRecordProjection> relatedPropsToQuery = new ArrayList<>();
  List<RecordRelationshipInfo> recordRelationshipInfos = new ArrayList<>();
  boolean hasNestedNToMRelationship = false;

  @Override
  public void addRelatedPropProjection(ComplexRecordProjection prop) {
    // Query first, then hydrate; nothing filters duplicates, so adding the same prop twice puts it
    // twice in each list.
    this.addRelatedPropToQuery(prop);
    this.addRelatedPropToHydrate(prop);
  }

  @Override
  public void addRelatedPropToHydrate(ComplexRecordProjection prop) {
    this.relatedPropsToHydrate.add(prop);
  }

  @Override
  public void addRelatedPropToQuery(ComplexRecordProjection prop) {
    this.relatedPropsToQuery.add(prop);
  }

  @Override
  public void setHasNestedNToMRelationship(boolean hasNestedNToMRelationship) {
    this.hasNestedNToMRelationship = hasNestedNToMRelationship;
  }

  @Override
  public TracksRelatedPropProjections getTopLevelTracker() {
    return topLevelTracker;
  }

  @Override
  public List<RecordRelationshipInfo> getRecordRelationshipInfos() {
    return recordRelationshipInfos;
  }

  @Override
  public List<ComplexRecordProjection> getRelatedPropsToHydrate() {
    return this.relatedPropsToHydrate;
  }

  @Override
  public List<ComplexRecordProjection> getRelatedPropsToQuery() {
    return this.relatedPropsToQuery;
  }

  @Override
  public boolean hasNestedNToMRelationship() {
    return hasNestedNToMRelationship;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RelatedPropsTrackerBase that = (RelatedPropsTrackerBase) o;
    // The top-level tracker is left out, so trackers under different roots compare equal when
    // their flag and lists match; lists compare element by element in order.
    return hasNestedNToMRelationship == that.hasNestedNToMRelationship && Objects.equals(
      relatedPropsToHydrate, that.relatedPropsToHydrate) && Objects.equals(relatedPropsToQuery,
      that.relatedPropsToQuery) && Objects.equals(recordRelationshipInfos, that.recordRelationshipInfos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(hasNestedNToMRelationship, relatedPropsToHydrate, relatedPropsToQuery, recordRelationshipInfos);
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }
}
