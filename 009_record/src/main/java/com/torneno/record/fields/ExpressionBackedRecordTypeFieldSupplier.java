package com.torneno.record.fields;

import com.torneno.common.dml.Dml;
import com.torneno.core.expr.bind.RecordVariableBindings;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.domain.ReadOnlyRecordTypeTemplate;
import com.torneno.record.domain.RecordTypeEnabledFeatures;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedTypeService;

import javax.xml.namespace.QName;

/**
 * Supplies fields from the data type named by the record type's source UUID.
 */
public class ExpressionBackedRecordTypeFieldSupplier implements RecordTypeFieldSupplier {

    /**
     * Both id properties use this type, and getIdentifierTypeId reports it too, so changing it
     * changes all three.
     */
    public static final Type RECORD_ID_BINDING_PROP_TYPE = Type.STRING;
    static final PropertyDescriptor RP_ID_PROP = new PropertyDescriptor(RECORD_ID_BINDING_PROP_TYPE, ReadOnlyRecordTypeTemplate.RP_ID.getName());
    static final PropertyDescriptor RV_ID_PROP = new PropertyDescriptor(RECORD_ID_BINDING_PROP_TYPE, RecordVariableBindings.RV_ID.getName());

    private final ExtendedTypeService typeService;
    private final ReadOnlyRecordTypeDefinition recordTypeDefinition;

    public ExpressionBackedRecordTypeFieldSupplier(ExtendedTypeService typeService, ReadOnlyRecordTypeDefinition recordTypeDefinition) {
        this.typeService = typeService;
        this.recordTypeDefinition = recordTypeDefinition;
    }

    /**
     * Returns the id field followed by the properties of the source data type, falling back to the
     * last deactivated version of that type; empty if no such type exists.
     */
    @Override
    public PropertyDescriptor[] getRecordFields() {
        // The source UUID is parsed in QName string form, e.g. "{ns}local", or a bare local name
        // with no namespace.
        QName identifier = QName.valueOf(recordTypeDefinition.getSourceUuid());
        Datatype datatype = typeService.getTypeByQualifiedName(identifier);
        if (datatype == null) {
            datatype = typeService.getLastVersionOfDeactivatedTypeByQualifiedName(identifier);
            if (datatype == null) {
                return new PropertyDescriptor[0];
            }
        }
        // The choice of id property follows the same field-references feature bit as
        // getIdentifierFieldName; the two must stay in step.
        PropertyDescriptor idFieldProperty = RecordTypeEnabledFeatures.isFeatureEnabled(
            recordTypeDefinition.getEnabledFeatures(),
                RecordTypeEnabledFeatures.RTD_FIELD_REFERENCES_BITMASK) ? RV_ID_PROP : RP_ID_PROP;
        return (PropertyDescriptor[]) Dml.join(idFieldProperty, Type.getType(datatype.getId()).getInstanceProperties());
    }

    /**
     * The source fields are the same as the record fields.
     */
    @Override
    public PropertyDescriptor[] getSourceFields() {
        return getRecordFields();
    }

    @Override
    public String getIdentifierFieldUuid() {
        // This source kind has no separate field UUID, so the identifier name also serves as its
        // UUID.
        return getIdentifierFieldName();
    }

    /**
     * Uses the record variable id name when field references are enabled, otherwise the record
     * property id name.
     */
    @Override
    public String getIdentifierFieldName() {
        if (RecordTypeEnabledFeatures.isFeatureEnabled(recordTypeDefinition.getEnabledFeatures(),
                RecordTypeEnabledFeatures.RTD_FIELD_REFERENCES_BITMASK)) {
            return RecordVariableBindings.RV_ID.getName();
        }
        return ReadOnlyRecordTypeTemplate.RP_ID.getName();
    }

    @Override
    public Long getIdentifierTypeId() {
        // Always the string type, whichever id name the feature bit selects.
        return RECORD_ID_BINDING_PROP_TYPE.getTypeId();
    }

}
