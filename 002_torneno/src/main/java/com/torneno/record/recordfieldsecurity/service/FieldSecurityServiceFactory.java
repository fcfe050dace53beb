package com.torneno.record.recordfieldsecurity.service;

/**
 * Hands out FieldSecurityService instances that check field visibility for the logged-in user. The
 * variants differ in how Data Steward privileges, AllowedFields and precedent relationships are
 * treated. Pick the variant that matches the security the caller must enforce, and check each
 * boolean's meaning in its own javadoc before passing true or false.
 */
public interface FieldSecurityServiceFactory {
  /**
   * Returns a {@link FieldSecurityService} for on-demand validation of Record field visibility for the logged-in user.
   * <p>
   * This field security service will not do any special handling allowing all users who have configured Data Steward privileges
   * to see all field.
   * </p>
   * @return FieldSecurityService
   */
  FieldSecurityService getWithDataStewardPrivilegeChecker();

  /**
   * Returns a {@link FieldSecurityService} for on-demand validation of field visibility for the logged-in user.
   * Note: any fields specified in Fitted AllowedFields are treated as visible, regardless of RecordViewer security configuration changes.
   *
   * @return FieldSecurityService
   */
  FieldSecurityService get();

  /**
   * Returns a {@link FieldSecurityService} for on-demand validation of field visibility for the logged-in user
   * If passed in false, all users who have configured Data Steward privileges will not have any field-level security restrictions (they'll see all fields).
   *
   * Note: any fields specified in Fitted AllowedFields are treated as visible, regardless of RecordViewer security configuration changes.
   *
   * @param enforceDataStewardPrivilegeChecker boolean for whether data stewards will not apply any field-level security restrictions
   * @return the newly created service
   */
  FieldSecurityService get(boolean enforceDataStewardPrivilegeChecker);

  /**
   * Returns a {@link FieldSecurityService} for on-demand validation of field visibility for the logged-in user.
   *
   * @param validatePrecedentRelationships boolean for whether precedent relationships should be validated
   * @return FieldSecurityService
   */
  FieldSecurityService getWithPrecedentQtcfValidation(boolean validatePrecedentRelationships);
}
