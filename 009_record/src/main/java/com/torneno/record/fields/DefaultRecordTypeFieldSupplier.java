/*
 * Fallback field supplier that answers no field question. Each identifier and record field lookup
 * throws UnsupportedOperationException naming the record type, and getSourceFields delegates to
 * getRecordFields, so it throws the same way. The definition is held only to supply that name.
 */
package com.torneno.record.fields;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;

public class DefaultRecordTypeFieldSupplier implements RecordTypeFieldSupplier {

    private final ReadOnlyRecordTypeDefinition recordTypeDefinition;

    public DefaultRecordTypeFieldSupplier(ReadOnlyRecordTypeDefinition recordTypeDefinition) {
        this.recordTypeDefinition = recordTypeDefinition;
    }

    @Override
    public PropertyDescriptor[] getRecordFields() {
        // The name is read while the message is built, so a null definition raises
        // NullPointerException instead.
        throw new UnsupportedOperationException("Could not retrieve fields for record type " + recordTypeDefinition.getName() + ".");
    }

    @Override
    public PropertyDescriptor[] getSourceFields() {
        return getRecordFields();
    }

    @Override
    public String getIdentifierFieldUuid() {
        throw new UnsupportedOperationException("Could not retrieve identifier field for record type " + recordTypeDefinition.getName() + ".");
    }

    @Override
    public String getIdentifierFieldName() {
        throw new UnsupportedOperationException("Could not retrieve identifier field for record type " + recordTypeDefinition.getName() + ".");
    }

    @Override
    public Long getIdentifierTypeId() {
        throw new UnsupportedOperationException("Could not retrieve identifier field for record type " + recordTypeDefinition.getName() + ". ");
    }
}
