/*
 * Kinds of row-level security dependency, with lookup by exact name.
 */
package com.torneno.record.recordlevelsecurity;

import java.util.Arrays;

public enum DependencyType {
    CONSTANT, GROUP, RECORD_FIELD, RECORD_TYPE, RELATIONSHIP;

    /**
     * Case-sensitive match on name(); "group", null or any unknown name throws
     * IllegalArgumentException.
     */
    public static DependencyType byName(String name) {
        return Arrays.stream(DependencyType.values()).filter(dependencyType -> dependencyType.name().equals(name)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("unknown dependency type [" + name + "]"));
    }
}
