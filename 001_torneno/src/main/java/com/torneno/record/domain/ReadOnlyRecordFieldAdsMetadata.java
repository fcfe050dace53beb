package com.torneno.record.domain;

/**
 * Readonly interface for maintaining metadata about a collection record type's
 * fields and that field's equivalent ADS object. This metadata describes which
 * role the ADS object plays in the replica or in the collection record type (e.g.,
 * custom id attribute, etc.).
 */
public interface ReadOnlyRecordFieldAdsMetadata {

  /**
   * Getter for Definitition UUID of the collection record type's field.
   */
  String getFieldUuid();

  /**
   * Getter for Definitition UUID of the corresponding Attribute (e.g., column) in the ADS
   * representation of the collection replica.
   */
  String getAdsAttributeUuid();

  /**
   * Getter for whether or not this field is considered a "custom ID" field.
   */
  boolean isCustomIdAttr();

}
