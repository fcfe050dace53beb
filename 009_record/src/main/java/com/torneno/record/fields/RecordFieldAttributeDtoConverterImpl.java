/*
 * Maps read-only record field attributes into two designer DTO lists, each DTO carrying only the
 * id and attribute type. convert builds the variant constructed with the shared TypeService, and
 * convertValue builds the no-argument value variant. Both keep input order, return an empty list
 * for empty input and throw NullPointerException on a null element.
 */
package com.torneno.record.fields;

import com.torneno.record.entities.ReadOnlyRecordFieldAttribute;
import com.torneno.record.sources.RecordFieldAttributesDtoConverter;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DesignerDtoRecordSourceFieldAttribute;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RecordFieldAttributeDtoConverterImpl implements RecordFieldAttributesDtoConverter {
    private final TypeService typeService;

    public RecordFieldAttributeDtoConverterImpl(TypeService typeService) {
        this.typeService = typeService;
    }

    /**
     * The null check comes first, so a null attribute fails with the attributes message before a
     * DTO is created.
     */
    private DesignerDtoRecordSourceFieldAttribute convertToTypeValueType(ReadOnlyRecordFieldAttribute readOnlyRecordFieldAttribute) {
        Objects.requireNonNull(readOnlyRecordFieldAttribute, "Record source field attributes cannot be null");
        DesignerDtoRecordSourceFieldAttribute dto = new DesignerDtoRecordSourceFieldAttribute(typeService);
        dto.setId(readOnlyRecordFieldAttribute.getId());
        dto.setAttributeType(readOnlyRecordFieldAttribute.getAttributeType());
        return dto;
    }

    @Override
    public List<DesignerDtoRecordSourceFieldAttribute> convert(List<? extends ReadOnlyRecordFieldAttribute> recordFieldAttributes) {
        // The wildcard parameter accepts lists of any attribute subtype.
        return recordFieldAttributes.stream().map(this::convertToTypeValueType).collect(Collectors.toList());
    }

    @Override
    public List<com.torneno.type.cdt.value.DesignerDtoRecordSourceFieldAttribute> convertValue(List<ReadOnlyRecordFieldAttribute> recordFieldAttributes) {
        return recordFieldAttributes.stream().map(this::convertToValueType).collect(Collectors.toList());
    }

    private com.torneno.type.cdt.value.DesignerDtoRecordSourceFieldAttribute convertToValueType(ReadOnlyRecordFieldAttribute readOnlyRecordFieldAttribute) {
        Objects.requireNonNull(readOnlyRecordFieldAttribute, "Record source field attributes cannot be null");
        com.torneno.type.cdt.value.DesignerDtoRecordSourceFieldAttribute dto = new com.torneno.type.cdt.value.DesignerDtoRecordSourceFieldAttribute();
        dto.setId(readOnlyRecordFieldAttribute.getId());
        dto.setAttributeType(readOnlyRecordFieldAttribute.getAttributeType());
        return dto;
    }
}
