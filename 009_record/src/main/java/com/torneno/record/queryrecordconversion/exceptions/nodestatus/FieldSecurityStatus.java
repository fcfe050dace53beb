/*
 * Outcome of the field-level security check for one query tree node.
 */
package com.torneno.record.queryrecordconversion.exceptions.nodestatus;

public enum FieldSecurityStatus {
    VALID,
    INVALID;
}
