/*
 * Maps an analyst custom field DTO onto a RecordSourceFieldCfg so that it can be used as a
 * read-only record source field. The result is always a query-time custom field with a stored
 * expression that is neither a record id nor unique.
 */
package com.torneno.record.queryrecordconversion;

import com.torneno.core.expr.ExpressionTransformationState;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.miningdatasync.data.MiningDataUtils;
import com.torneno.record.entities.RecordSourceFieldCfg;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.type.cdt.value.AnalystCustomFieldDto;

public final class AnalystCustomFieldDtoToReadOnlyRecordSourceFieldConverter {

    /**
     * Static utility that cannot be instantiated.
     */
    private AnalystCustomFieldDtoToReadOnlyRecordSourceFieldConverter() {}

    public static ReadOnlyRecordSourceField convert(AnalystCustomFieldDto analystCustomFieldDto) {
        RecordSourceFieldCfg recordSourceField = new RecordSourceFieldCfg();

        recordSourceField.setId(analystCustomFieldDto.getId());
        recordSourceField.setUuid(analystCustomFieldDto.getUuid());
        recordSourceField.setType(analystCustomFieldDto.getReturnType());
        // The display name also serves as the field name, so two DTOs with equal display names get
        // equal field names.
        recordSourceField.setFieldName(analystCustomFieldDto.getDisplayName());
        recordSourceField.setDisplayName(analystCustomFieldDto.getDisplayName());
        recordSourceField.setDescription(analystCustomFieldDto.getDescription());
        recordSourceField.setIsRecordId(false);
        recordSourceField.setIsUnique(false);
        recordSourceField.setIsCustomField(true);
        recordSourceField.setCustomFieldExpr(analystCustomFieldDto.getExpression());
        // The default value must be non-null, since toString is called on it directly.
        recordSourceField.setCustomFieldDefaultValueStr(analystCustomFieldDto.getDefaultValue().toString());

        recordSourceField.setFieldCalculationType(RecordFieldCalculationType.QUERY_TIME);
        // The template type is translated by MiningDataUtils rather than copied.
        recordSourceField.setFieldTemplateType(MiningDataUtils.convertFromDatasetCustomFieldTemplateType(analystCustomFieldDto.getFieldTemplateType()));
        recordSourceField.setExpressionTransformationState(ExpressionTransformationState.STORED);

        return recordSourceField;
    }

}
