/*
 * Outcome of the object-level security check for one query tree node.
 */
package com.torneno.record.queryrecordconversion.exceptions.nodestatus;

public enum ObjectSecurityStatus {
    VALID,
    INVALID;
}
