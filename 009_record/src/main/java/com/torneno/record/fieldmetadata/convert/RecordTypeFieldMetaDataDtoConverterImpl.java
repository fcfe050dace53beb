/*
 * Maps read-only record source field metadata into designer DTO lists, one DTO per input element
 * and in input order. convert builds the DTO variant that is constructed with the shared
 * TypeService, and also records whether the metadata expression can be evaluated as stored.
 * convertValue builds the no-argument value variant, which carries only the id, UUID, metadata
 * type, expression and object UUID. Both throw NullPointerException on a null element and return
 * an empty list for empty input.
 */
package com.torneno.record.fieldmetadata.convert;

import com.torneno.record.fieldmetadata.ReadOnlyRecordSourceFieldMetaData;
import com.torneno.record.fieldmetadata.RecordTypeFieldMetaDataDtoConverter;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DesignerDtoRecordSourceFieldMetaData;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RecordTypeFieldMetaDataDtoConverterImpl implements RecordTypeFieldMetaDataDtoConverter {
    /**
     * Handed to every DTO that convert builds; the value variant is constructed without it.
     */
    private final TypeService typeService;

    public RecordTypeFieldMetaDataDtoConverterImpl(TypeService typeService) {
        this.typeService = typeService;
    }

    /**
     * Copies the five shared attributes and derives the evaluable flag. The null check runs before
     * any DTO is created, so a null entry fails with the metadata message rather than at a getter.
     */
    private DesignerDtoRecordSourceFieldMetaData convert_internal(ReadOnlyRecordSourceFieldMetaData recordTypeFieldMetaData) {
        Objects.requireNonNull(recordTypeFieldMetaData, "Record source field meta data cannot be null");
        DesignerDtoRecordSourceFieldMetaData dto = new DesignerDtoRecordSourceFieldMetaData(typeService);
        dto.setId(recordTypeFieldMetaData.getId());
        dto.setUuid(recordTypeFieldMetaData.getUuid());
        dto.setMetaDataType(recordTypeFieldMetaData.getMetaDataType());
        dto.setMetaDataExpression(recordTypeFieldMetaData.getMetaDataExpression());
        dto.setMetaDataObjectUuid(recordTypeFieldMetaData.getMetaDataObjectUuid());
        // Evaluable is the negation of the transformation check. A state that must first be
        // transformed to stored form yields false, and any other state yields true.
        dto.setExprIsEvaluable(!(recordTypeFieldMetaData.getExpressionTransformationState().requiresTransformationToStoredFormBeforeEvaluation()));
        return dto;
    }

    /**
     * Same copy as convert_internal except for the evaluable flag, which this value variant does
     * not set.
     */
    private com.torneno.type.cdt.value.DesignerDtoRecordSourceFieldMetaData convertValue_internal(ReadOnlyRecordSourceFieldMetaData recordTypeFieldMetaData) {
        Objects.requireNonNull(recordTypeFieldMetaData, "Record source field meta data cannot be null");
        com.torneno.type.cdt.value.DesignerDtoRecordSourceFieldMetaData dto = new com.torneno.type.cdt.value.DesignerDtoRecordSourceFieldMetaData();
        dto.setId(recordTypeFieldMetaData.getId());
        dto.setUuid(recordTypeFieldMetaData.getUuid());
        dto.setMetaDataType(recordTypeFieldMetaData.getMetaDataType());
        dto.setMetaDataExpression(recordTypeFieldMetaData.getMetaDataExpression());
        dto.setMetaDataObjectUuid(recordTypeFieldMetaData.getMetaDataObjectUuid());
        return dto;
    }

    @Override
    public List<DesignerDtoRecordSourceFieldMetaData> convert(List<? extends ReadOnlyRecordSourceFieldMetaData> recordTypeFieldMetaDataCfgs) {
        // Elements are processed in order, and collection stops at the first null element with the
        // exception thrown by convert_internal. A null list fails at stream().
        return recordTypeFieldMetaDataCfgs.stream().map(this::convert_internal).collect(Collectors.toList());
    }

    @Override
    public List<com.torneno.type.cdt.value.DesignerDtoRecordSourceFieldMetaData> convertValue(List<? extends ReadOnlyRecordSourceFieldMetaData> recordTypeFieldMetaDataCfgs) {
        return recordTypeFieldMetaDataCfgs.stream().map(this::convertValue_internal).collect(Collectors.toList());
    }
}
