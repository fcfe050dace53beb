/*
 * Field supplier that reports no fields and no identifier. Both field arrays are empty, the
 * identifier name and UUID are null, and the identifier type id is the string type constant.
 */
package com.torneno.record.fields;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.type.AppianTypeLong;

public class RuleBackedRecordTypeFieldSupplier implements RecordTypeFieldSupplier {

    @Override
    public PropertyDescriptor[] getRecordFields() {
        // A new empty array is created on each call.
        return new PropertyDescriptor[0];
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
        return null;
    }

    @Override
    public Long getIdentifierTypeId() {
        return AppianTypeLong.STRING;
    }

}
