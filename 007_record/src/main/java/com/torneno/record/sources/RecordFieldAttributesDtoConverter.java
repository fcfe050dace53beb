/*
 * Converts record field attribute entities into two designer DTO lists whose element classes share
 * a simple name but live in different packages.
 */
package com.torneno.record.sources;

import com.torneno.record.entities.ReadOnlyRecordFieldAttribute;
import com.torneno.type.cdt.DesignerDtoRecordSourceFieldAttribute;

import java.util.List;

public interface RecordFieldAttributesDtoConverter {
  List<DesignerDtoRecordSourceFieldAttribute> convert(List<? extends ReadOnlyRecordFieldAttribute> recordFieldAttributes);
  List<com.torneno.type.cdt.value.DesignerDtoRecordSourceFieldAttribute> convertValue(List<ReadOnlyRecordFieldAttribute> recordFieldAttributes);
}
