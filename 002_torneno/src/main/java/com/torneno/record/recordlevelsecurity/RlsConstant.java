/*
 * Mutable holder for a row-level security constant, carrying two UUID/ID pairs, a value, a numeric
 * type and a lookup with no setter.
 */
package com.torneno.record.recordlevelsecurity;

import com.torneno.types.ads.Lookup;

public interface RlsConstant {
    String getConstantUuid();
    void setConstantUuid(String constantUuid);

    Long getConstantId();
    void setConstantId(Long constantId);

    String getUuid();
    void setUuid(String uuid);

    Long getId();
    void setId(Long id);

    Object getValue();
    void setValue(Object value);

    Long getType();
    void setType(Long type);

    Lookup getLookup();
}
