package com.torneno.record.fields;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.ReadOnlyPropertyDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * An interface of methods to supply record fields to consumers.
 * 
 * Consumers could be record type definitions, record type fields editors,
 * etc.
 * 
 * NOTE: There are differences between record fields
 * ({@link PropertyDescriptor})
 * and source fields ({@link ReadOnlyPropertyDescriptor}) for this record
 * definition derived from data shape intersections or a data souce. The largest
 * difference for consumers of this interface is that source fields will not be
 * saveable back to the
 * record type, so consumers will need to handle ReadOnly properly on the
 * fields.
 * 
 * The record field and source field arrays are similar but not necessarily
 * identical - the arrays
 * are essentially in the same order; however, there may be additional fields or
 * field reordering
 * in the record field array for properties that do not have durable space for
 * saving, so the index will
 * be misaligned.
 */
public interface RecordTypeFieldSupplier extends ReadOnlyRecordTypeFieldSupplier {

  /**
   * Returns the read-only source record type fields, which will not have labels.
   * 
   * Ordering must match the order from source field panel on the definition, and
   * names must match the getRecordFields / getRecordFieldsForDraftSource array.
   * 
   * @return source fields without labels
   */
  public PropertyDescriptor[] getSourceFields();

  /*
   * Returns the record type fields for saving the draft source, which could be
   * either unalias fields or defer
   * to record fields, but with unalias names and without labels.
   * 
   * @note by default, it returns record fields
   * 
   * @return fields with only unalias name set
   */
  public default PropertyDescriptor[] getRecordFieldsForDraftSource() {
    // Returns the very array getRecordFields gives, not a copy, with labels and aliases intact.
    // Implementations needing unalias-only fields must override this.
    return this.getRecordFields();
  }

  /**
   * Returns all available read-only fields (record properties and source fields).
   * 
   * Ordering matches the order from getRecordFields (from superclass and above)
   * and getSourceFields
   * (below).
   */
  @Override
  public default ImmutableList<ReadOnlyPropertyDescriptor> getSourceFieldsReadOnly() {
    // Overrides the parent so the read-only list comes from source fields, in array order. copyOf
    // snapshots the array, and Guava rejects null elements with NullPointerException.
    return ImmutableList.copyOf (this.getSourceFields());
  }
}
