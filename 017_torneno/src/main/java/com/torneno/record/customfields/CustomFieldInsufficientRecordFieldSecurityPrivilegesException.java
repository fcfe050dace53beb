/*
 * Marks the record-field-security case of insufficient custom field privileges; it adds no state
 * and passes the base record type uuid straight to its parent.
 */
package com.torneno.record.customfields;

/**
 * Raised when a custom field refers to a record field that record field security hides from the
 * current user. Callers tell it apart from the object-permission case by its type.
 */
public class CustomFieldInsufficientRecordFieldSecurityPrivilegesException extends CustomFieldInsufficientPrivilegesException {

  public CustomFieldInsufficientRecordFieldSecurityPrivilegesException(String baseRecordTypeUuid) {
    super(baseRecordTypeUuid);
  }
}
