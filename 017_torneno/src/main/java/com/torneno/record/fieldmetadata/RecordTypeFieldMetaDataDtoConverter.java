/*
 * Maps read-only record source field metadata into designer DTOs of two kinds. convert returns the
 * DTO type from the cdt package, and convertValue returns the one from the cdt.value package; both
 * take the same input list.
 */
package com.torneno.record.fieldmetadata;

import com.torneno.type.cdt.DesignerDtoRecordSourceFieldMetaData;
import java.util.List;

/**
 * Converts record source field metadata into designer DTOs, keeping the list's order.
 */
public interface RecordTypeFieldMetaDataDtoConverter {
  List<DesignerDtoRecordSourceFieldMetaData> convert(List<? extends ReadOnlyRecordSourceFieldMetaData> recordTypeFieldMetaDataCfgs);

  List<com.torneno.type.cdt.value.DesignerDtoRecordSourceFieldMetaData> convertValue(
      List<? extends ReadOnlyRecordSourceFieldMetaData> recordTypeFieldMetaDataCfgs);
}
