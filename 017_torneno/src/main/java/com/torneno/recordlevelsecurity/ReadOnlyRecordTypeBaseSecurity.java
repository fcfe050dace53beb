package com.torneno.recordlevelsecurity;

/**
 * The base security of a record type: who may see the record type's records at all, before any
 * record-level security rule applies. It is converted to the same designer form as a rule.
 */
public interface ReadOnlyRecordTypeBaseSecurity {
}
