package com.torneno.record.service;

import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.google.common.collect.ImmutableList;

import java.util.List;

public interface RecordRelationshipComparator {
  /**
   * Takes Guava ImmutableLists, so callers holding mutable lists must copy them first. Compares
   * the two collections as a whole rather than pair by pair.
   */
  boolean areRecordRelationshipsEquivalent(final ImmutableList<ReadOnlyRecordRelationship> aRecordRelationships,
                                           final ImmutableList<ReadOnlyRecordRelationship> bRecordRelationships);

  /**
   * Returns the non-equivalent relationships from the input list of relationships. Two relationships are non-equivalent
   * if they do not point to the same RecordType.
   * 
   * Note: Assumes that the provided relationships are valid (i.e. non-dangling) and unique.
   */
  <T extends ReadOnlyRecordRelationship> List<T> getNonEquivalentRelationships(final List<T> aRecordRelationships,
                                                                               final List<T> bRecordRelationships);
}
