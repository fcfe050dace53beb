/*
 * Supplies fields for a record type by delegating the field lookup to a RecordFieldService keyed
 * by the definition's source UUID and name. The identifier comes from the constructor argument
 * rather than from any lookup. Source fields are the record fields, the identifier UUID equals the
 * identifier name, and the identifier type is always the integer type constant.
 */
package com.torneno.record.fields;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;

public class ProcessBackedRecordTypeFieldSupplier implements RecordTypeFieldSupplier {

    private final TypeService typeService;
    private final ReadOnlyRecordTypeDefinition recordTypeDefinition;
    private final RecordFieldService recordFieldService;

    /**
     * Returned unchanged as both the identifier name and the identifier UUID; a null argument
     * yields null for both.
     */
    private final String identifierField;

    public ProcessBackedRecordTypeFieldSupplier(TypeService typeService,
                                                ReadOnlyRecordTypeDefinition recordTypeDefinition,
                                                RecordFieldService recordFieldService,
                                                String identifierField) {
        this.typeService = typeService;
        this.recordTypeDefinition = recordTypeDefinition;
        this.recordFieldService = recordFieldService;
        this.identifierField = identifierField;
    }

    @Override
    public PropertyDescriptor[] getRecordFields() {
        // Each call asks the service again, since nothing is cached here.
        return recordFieldService.getRecordFields(recordTypeDefinition.getSourceUuid(),
                recordTypeDefinition.getName());
    }

    @Override
    public PropertyDescriptor[] getSourceFields() {
        return getRecordFields();
    }

    @Override
    public String getIdentifierFieldUuid() {
        return getIdentifierFieldName();
    }

    @Override
    public String getIdentifierFieldName() {
        return identifierField;
    }

    @Override
    public Long getIdentifierTypeId() {
        // Fixed integer type regardless of which field identifierField names.
        return AppianTypeLong.INTEGER;
    }
}
