/*
 * Pairs the object and field security outcomes for one query tree node, and reports invalid
 * permissions when either outcome is INVALID.
 */
package com.torneno.record.queryrecordconversion.exceptions.nodestatus;

public record QueryRecordNodeStatus(
        ObjectSecurityStatus objectSecurityStatus,
        FieldSecurityStatus fieldSecurityStatus
) {
    public boolean hasInvalidPermissions() {
        return hasInvalidObjectSecurity() || hasInvalidFieldSecurity();
    }

    public boolean hasInvalidFieldSecurity() {
        return fieldSecurityStatus.equals(FieldSecurityStatus.INVALID);
    }

    public boolean hasInvalidObjectSecurity() {
        return objectSecurityStatus.equals(ObjectSecurityStatus.INVALID);
    }

    /**
     * The three factories cover valid, field-only invalid and object-only invalid. None of them
     * builds a status with both parts invalid, although the constructor allows it.
     */
    public static QueryRecordNodeStatus valid() {
        return new QueryRecordNodeStatus(ObjectSecurityStatus.VALID, FieldSecurityStatus.VALID);
    }

    public static QueryRecordNodeStatus invalidFieldPermissions() {
        return new QueryRecordNodeStatus(ObjectSecurityStatus.VALID, FieldSecurityStatus.INVALID);
    }

    public static QueryRecordNodeStatus invalidObjectPermissions() {
        return new QueryRecordNodeStatus(ObjectSecurityStatus.INVALID, FieldSecurityStatus.VALID);
    }
}
