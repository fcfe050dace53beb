/*
 * Supplies fields for a record type from the definition's own stored fields rather than from a
 * type or service lookup. Record fields come from the definition's record field list and are named
 * by field name. Source fields come from the source configuration and are named by source field
 * name, or are empty when no configuration is set. The identifier name, UUID and type id all read
 * the definition's record id source field through getIdentifier, so each call reads the definition
 * again.
 */
package com.torneno.record.fields;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.PropertyDescriptorWithUuid;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

public class ReplicaBackedRecordTypeFieldSupplier implements RecordTypeFieldSupplier {

    private final ReadOnlyRecordTypeDefinition recordTypeDefinition;

    public ReplicaBackedRecordTypeFieldSupplier(ReadOnlyRecordTypeDefinition recordTypeDefinition) {
        this.recordTypeDefinition = recordTypeDefinition;
    }

    @Override
    public PropertyDescriptorWithUuid[] getRecordFields() {
        // A null entry in the field list becomes a null array element, because
        // createPropertyDescriptor maps null to null.
        return recordTypeDefinition.getRecordFieldsReadOnly().stream()
                                .map(this::createPropertyDescriptor).toArray(PropertyDescriptorWithUuid[]::new);
    }

    @Override
    public PropertyDescriptorWithUuid[] getSourceFields() {
        ReadOnlyRecordSource sourceCfg = recordTypeDefinition.getSourceConfiguration();
        // A missing source configuration gives an empty array, not null.
        if (sourceCfg == null) {
            return new PropertyDescriptorWithUuid[0];
        }
        return sourceCfg.getSourceFieldsReadOnly().stream()
                                    .map(this::createSourcePropertyDescriptor).toArray(PropertyDescriptorWithUuid[]::new);
    }

    @Override
    public String getIdentifierFieldName() {
        return getIdentifier().getFieldName();
    }

    @Override
    public String getIdentifierFieldUuid() {
        return getIdentifier().getUuid();
    }

    @Override
    public Long getIdentifierTypeId() {
        // The field's type goes through Type.getType to get the id. A null identifier field throws
        // NullPointerException here, just as in the name and UUID methods.
        return Type.getType(getIdentifier().getType()).getTypeId();
    }

    private ReadOnlyRecordSourceField getIdentifier() {
        return recordTypeDefinition.getRecordIdSourceField();
    }

    /**
     * @return a property descriptor without the source name.
     */
    private PropertyDescriptorWithUuid createPropertyDescriptor(ReadOnlyRecordSourceField field) {
        return createPropertyDescriptor(field, false);
    }

    /**
     * @return a property descriptor with the source name.
     */
    private PropertyDescriptor createSourcePropertyDescriptor(ReadOnlyRecordSourceField field) {
        // Declared as PropertyDescriptor, yet every non-null result is a
        // PropertyDescriptorWithUuid, which lets getSourceFields store it in a
        // PropertyDescriptorWithUuid array.
        return createPropertyDescriptor(field, true);
    }

    /**
     * @return a property descriptor named by the source field name or the field name, or null if
     * the field is null.
     */
    private PropertyDescriptorWithUuid createPropertyDescriptor(ReadOnlyRecordSourceField field, boolean useSourceName) {
        if (field == null) {
            return null;
        }
        // For a field whose field name is amount and whose source field name is AMT, record fields
        // use amount and source fields use AMT. Type, UUID and sub-type are the same in both.
        return new PropertyDescriptorWithUuid(Type.getType(field.getType()),
                                              useSourceName ? field.getSourceFieldName() : field.getFieldName(),
                                              field.getUuid(),
                                              field.getSubType());
    }

}
