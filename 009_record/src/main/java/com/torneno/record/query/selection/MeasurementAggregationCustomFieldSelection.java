/*
 * Represents a selected aggregation over a custom field in a query, carrying the aggregation's
 * query info and a field type string. Its value is the aggregation's alias, it always reports
 * itself as a base record field, and equality and hashing use both carried values.
 */
package com.torneno.record.query.selection;

import com.torneno.record.customfields.CustomFieldAggregationQueryInfo;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class MeasurementAggregationCustomFieldSelection implements QuerySelectionNode {

    private final CustomFieldAggregationQueryInfo customFieldAggregationQueryInfo;
    private final String fieldType;

    public MeasurementAggregationCustomFieldSelection(
        CustomFieldAggregationQueryInfo customFieldAggregationQueryInfo,
        String fieldType
    ) {
        this.customFieldAggregationQueryInfo = customFieldAggregationQueryInfo;
        this.fieldType = fieldType;
    }

    @Override
    public String getValue() {
        // The alias, not a field name, identifies this selection's output.
        return customFieldAggregationQueryInfo.getAlias();
    }

    public boolean isBaseRecordField() {
        // Constant true, whatever the query info holds.
        return true;
    }

    public String getFieldType() {
        return fieldType;
    }

    public CustomFieldAggregationQueryInfo getQueryInfo() {
        return customFieldAggregationQueryInfo;
    }

    @Override
    public boolean equals(Object o) {
        // The getClass comparison means an instance of a subclass is never equal to an instance of
        // this class.
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            MeasurementAggregationCustomFieldSelection that = (MeasurementAggregationCustomFieldSelection) o;
            return customFieldAggregationQueryInfo.equals(that.customFieldAggregationQueryInfo)
                && fieldType.equals(that.fieldType);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(customFieldAggregationQueryInfo, fieldType);
    }

    @Override
    public String toString() {
        // Reflection-based, so the output lists every field, including any a subclass adds.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
