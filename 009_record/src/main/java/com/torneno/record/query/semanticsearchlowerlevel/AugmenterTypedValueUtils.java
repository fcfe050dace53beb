/*
 * Wraps Java values as TypedValues tagged with the double, string, map or list-of-map type ids. It
 * also tells whether a TypedValue holds one dictionary or an array of dictionaries, by resolving
 * its instance type and checking the storage class. The retrieval key fetcher uses these two
 * checks to decide whether to recurse into a value.
 */
package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Map;

/**
 * Util class to help with building and inspecting typed values.
 */
final class AugmenterTypedValueUtils {

    private AugmenterTypedValueUtils() {}

    static TypedValue tvDouble(Double doubleValue) {
        return new TypedValue(AppianTypeLong.DOUBLE, doubleValue);
    }

    static TypedValue tvString(String stringValue) {
        return new TypedValue(AppianTypeLong.STRING, stringValue);
    }

    static TypedValue tvMap(Map<TypedValue, TypedValue> mapValue) {
        return new TypedValue(AppianTypeLong.MAP, mapValue);
    }

    static TypedValue tvMapList(Map<TypedValue, TypedValue>[] mapValues) {
        return new TypedValue(AppianTypeLong.LIST_OF_MAP, mapValues);
    }

    /**
     * True when the resolved storage class is ImmutableDictionary or a subtype, meaning the value
     * is a single related record dictionary.
     */
    static boolean isTvMapBased(TypedValue relationshipTv) {
        return ImmutableDictionary.class.isAssignableFrom(
            Type.getType(relationshipTv.getInstanceType()).getStorageClass()
        );
    }

    /**
     * Array counterpart of the check above; through array covariance it also accepts arrays of
     * ImmutableDictionary subtypes.
     */
    static boolean isTvMapListBased(TypedValue relationshipTv) {
        return ImmutableDictionary[].class.isAssignableFrom(
            Type.getType(relationshipTv.getInstanceType()).getStorageClass()
        );
    }

}
