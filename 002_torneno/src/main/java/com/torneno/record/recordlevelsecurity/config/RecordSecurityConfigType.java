/*
 * Security config converted to T; validate() defaults to returning itself.
 */
package com.torneno.record.recordlevelsecurity.config;

public interface RecordSecurityConfigType<T> {
    T convert();

    default RecordSecurityConfigType<T> validate() {
        return this;
    }
}
