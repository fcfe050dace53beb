package com.torneno.record.recordlevelsecurity.config;

/**
 * An operator that takes a logical filter and converts it to a generic's result, U
 *
 */
public interface AdsOperator<T, U> {

    /**
     * Converts the high level filter node into a lower level value of type U
     *
     * @param filter the filter to convert
     * @param externalDependencies A wrapper class capable of resolving external dependencies. Implementations may ignore
     * values in this structure if they are not used by the operator.
     * @return A node that is equivalent to the original
     */
    U convert(T filter, Object externalDependencies);
}
