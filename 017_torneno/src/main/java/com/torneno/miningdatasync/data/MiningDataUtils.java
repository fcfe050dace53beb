/*
 * Converts template type values that come from process-mining datasets into record field template
 * types.
 */
package com.torneno.miningdatasync.data;

import com.torneno.core.expr.portable.cdt.RecordFieldTemplateType;

/** Conversions between the process-mining datasets' values and the records' own. */
public final class MiningDataUtils {
  private MiningDataUtils() {
  }

  /**
   * The record field template type that a dataset custom field's template type names: the value
   * itself when it already is one, else the type with that value; null for null.
   */
  public static RecordFieldTemplateType convertFromDatasetCustomFieldTemplateType(Object datasetTemplateType) {
    // Null, and values already of the target type, pass through without conversion.
    if (datasetTemplateType == null || datasetTemplateType instanceof RecordFieldTemplateType) {
      return (RecordFieldTemplateType) datasetTemplateType;
    }
    // Anything else is matched by its toString, so a string and any object that prints the same
    // text resolve to the same type.
    return RecordFieldTemplateType.fromValue(datasetTemplateType.toString());
  }
}
