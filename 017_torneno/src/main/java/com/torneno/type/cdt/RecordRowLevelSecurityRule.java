package com.torneno.type.cdt;

/** A record-level security rule of a record type: who sees which records. */
public interface RecordRowLevelSecurityRule {
}
