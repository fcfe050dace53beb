package com.torneno.record.fields;

import com.torneno.core.expr.portable.PropertyDescriptor;

/**
 * Fields are derived per call from the uuid plus the caller-supplied denormalized properties
 * string.
 */
public interface RecordFieldService {

  /**
   * Returns the record fields for the record type.
   * 
   * Records fields are an aggregate of the fields that will be exposed in the
   * record type replicate view.
   * 
   * @param rtUuid uuid of the record type
   * @param rtPropertiesString the denormalized record type properties string
   */
  PropertyDescriptor[] getRecordFields(String rtUuid, String rtPropertiesString);
}
