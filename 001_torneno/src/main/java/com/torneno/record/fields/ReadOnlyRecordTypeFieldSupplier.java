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
public interface ReadOnlyRecordTypeFieldSupplier {

  /**
   * Returns the UUID of the identifier (primary key) field to be used by the
   * record for mapping to ADS
   * 
   * This could be a uuid for an a field record property or for a field from a
   * data source field
   */
  public String getIdentifierFieldUuid();

  /**
   * Returns the type id of the identifier (primary key) field to be used by the
   * record for mapping to ADS
   */
  public Long getIdentifierTypeId();

  /**
   * Returns the field name of the identifier (primary key) field to be used by
   * the record for mapping to
   * ADS
   */
  public String getIdentifierFieldName();

  /**
   * Returns the field name of the identifier (primary key) field to be used by
   * the record while creating/updating a draft
   * 
   * @note by default returns the same as getIdentifierFieldName.
   */
  public default String getIdentifierFieldNameForDraftSource() {
    // Same name as the ADS mapping unless an implementation overrides it for draft create/update.
    return getIdentifierFieldName();
  }

  /**
   * Returns the writable record type fields.
   */
  public PropertyDescriptor[] getRecordFields();

  /**
   * Returns the writable record type fields to be used during draft save
   * processing.
   * 
   * @note by default it is the same as getRecordFields.
   * 
   * @return writable fields with everything but unalias name populated
   */
  public default ImmutableList<PropertyDescriptor> getRecordFieldsForDraftSourceReadOnly() {
    // copyOf snapshots the array at call time, so later changes to that array are not seen. Guava
    // throws NullPointerException on a null array or a null element. This builds from
    // getRecordFields, not getRecordFieldsForDraftSource.
    return ImmutableList.copyOf (this.getRecordFields());
  }

  /**
   * Returns all available read-only fields (record properties and source fields).
   * 
   * Ordering matches the order from getRecordFields (above) and getSourceFields
   * in RecordTypeFieldSupplier
   */
  public ImmutableList<ReadOnlyPropertyDescriptor> getSourceFieldsReadOnly();
}
