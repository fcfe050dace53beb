/*
 * A leaf node that holds a literal set by setData and turns it into a Java value for the query.
 * Date, time and timestamp values, single or as lists, are converted through Cast. Booleans go
 * through booleanValue, and every other type is passed through unchanged. handles decides which
 * raw values this node type accepts. Equality and hashing depend only on the stored value.
 */
package com.torneno.record.queryrecordconversion;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.cognitect.transit.Keyword;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ClassUtils;

public class QueryRecordValue extends QueryRecordLeafNode {
    private Object value;

    public QueryRecordValue(
            QueryRecordConversionServices queryRecordConversionServices,
            QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams
    ) {
        super(queryRecordConversionServices, queryRecordExprTreeConversionParams);
    }

    Object getValue() {
        return value;
    }

    @Override
    public Object buildQueryFunction(AdsFilterService adsFilterService) {
        // The stored value must be a Variant at this point. A null reference, or a Variant whose
        // isNull is true, yields null.
        Variant variantValue = (Variant) value;
        if (variantValue != null && !variantValue.isNull()) {
            Type<?> resultType = variantValue.getType();
            if (Type.DATE.equals(resultType)) {
                return Cast.toJavaDate((Integer) variantValue.getValue());
            } else if (Type.TIMESTAMP.equals(resultType)) {
                return Cast.toTimestamp((Double) variantValue.getValue());
            } else if (Type.TIME.equals(resultType)) {
                return Cast.toJavaTime((Integer) variantValue.getValue());
            } else if (Type.LIST_OF_DATE.equals(resultType)) {
                // Each element is converted separately, and the results are collected into a plain
                // Object[] rather than a typed array.
                return Arrays.stream((Integer[]) variantValue.getValue()).map(Cast::toJavaDate).toArray();
            } else if (Type.LIST_OF_TIMESTAMP.equals(resultType)) {
                return Arrays.stream((Double[]) variantValue.getValue()).map(Cast::toTimestamp).toArray();
            } else if (Type.LIST_OF_TIME.equals(resultType)) {
                return Arrays.stream((Integer[]) variantValue.getValue()).map(Cast::toJavaTime).toArray();
            } else if (Type.BOOLEAN.equals(resultType)) {
                // Uses booleanValue instead of the raw getValue result.
                return variantValue.booleanValue();
            } else {
                return variantValue.getValue();
            }
        } else {
            return null;
        }
    }

    /**
     * Handles null, primitive, wrapper and String values, as well as arrays
     * whose component type is a primitive, a wrapper or String.
     */
    @Override
    protected boolean handles(Object value, Keyword mappingFunction) {
        if (value == null) {
            return true;
        }
        Class<?> clazz = value.getClass();

        // && binds tighter than ||, so the component-type test applies only to the array branch.
        // For example, Integer and "abc" pass, int[] and String[] pass, but Object[] fails.
        return ClassUtils.isPrimitiveOrWrapper(clazz) ||
                String.class.equals(clazz) ||
                clazz.isArray() &&
                        (ClassUtils.isPrimitiveOrWrapper(clazz.getComponentType()) ||
                                String.class.equals(clazz.getComponentType()));
    }

    @Override
    protected QueryRecordExprTree setData(
            Value value, SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition, List<QueryRecordExprTree> queryRecordExprTreeParameters,
            Keyword mappingFunction, ReadOnlyRecordSourceField customField
    ) {
        // Only the custom field and the value are kept, and the parameters, mapping function and
        // base record type are ignored.
        this.customField = customField;
        this.value = value;
        return this;
    }

    @Override
    public int hashCode() {
        // customField is left out, so two nodes holding equal values on different fields compare
        // equal and share a hash.
        return Objects.hash(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryRecordValue that = (QueryRecordValue) o;
        return Objects.equals(value, that.value);
    }
}
