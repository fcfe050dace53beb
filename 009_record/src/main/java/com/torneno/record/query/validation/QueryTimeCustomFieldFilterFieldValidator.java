/*
 * Validates the custom field used in a query-time filter, throwing
 * QueryFilterFieldValidationException with the custom field's name at the first problem found.
 * validateRecordField first checks the field's own data: privileges, then validity, then that its
 * base record type is the target record type. Only if those pass does it resolve the record type
 * to search by following the field's relationship path, check the field's visibility for the
 * logged-in user, and let a NestedCustomFieldEvaluator report nested permission problems.
 * Exceptions from that resolution become a QueryRecordNodeStatus whose object and field security
 * flags pick the error to throw.
 */
package com.torneno.record.query.validation;

import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.customfields.CustomFieldInsufficientPrivilegesException;
import com.torneno.record.customfields.CustomFieldInsufficientRecordFieldSecurityPrivilegesException;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.queryrecordconversion.NestedCustomFieldEvaluator;
import com.torneno.record.queryrecordconversion.QueryRecordConversionServices;
import com.torneno.record.queryrecordconversion.QueryRecordExprTreeConversionParams;
import com.torneno.record.queryrecordconversion.exceptions.nodestatus.FieldSecurityStatus;
import com.torneno.record.queryrecordconversion.exceptions.nodestatus.ObjectSecurityStatus;
import com.torneno.record.queryrecordconversion.exceptions.nodestatus.QueryRecordNodeStatus;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;
import java.util.Objects;

public class QueryTimeCustomFieldFilterFieldValidator implements QueryFilterFieldValidator {

  /**
   * Record type that the field's base record type must equal; together with customFieldName it
   * alone decides equality.
   */
  private final String targetRecordTypeUuid;
  private final String customFieldName;
  private final QueryRecordConversionServices queryRecordConversionServices;
  /**
   * Supplies the record type resolver and is also passed to the nested evaluator.
   */
  private final QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams;

  public QueryTimeCustomFieldFilterFieldValidator(String targetRecordTypeUuid,
      String customFieldName,
      QueryRecordConversionServices queryRecordConversionServices,
      QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
    this.targetRecordTypeUuid = targetRecordTypeUuid;
    this.customFieldName = customFieldName;
    this.queryRecordConversionServices = queryRecordConversionServices;
    this.queryRecordExprTreeConversionParams = queryRecordExprTreeConversionParams;
  }

  /**
   * Every failing branch ends in a throw, so returning normally means the field passed. A field
   * lacking privileges reports that even if it is also invalid, and when the nested status has
   * both flags invalid, the object-privilege error wins.
   */
  @Override
  public void validateRecordField(RecordField recordField) throws QueryFilterFieldValidationException {
    RecordFieldData recordFieldData = recordField.getRecordFieldData();
    if (recordFieldData.hasInsufficientPrivileges()) {
      throwInsufficientPrivilegesException(recordFieldData);
    } else if (!recordFieldData.isValid()) {
      throwInvalidFieldException(recordFieldData);
    } else if (!recordFieldData.getBaseRecordTypeUuid().equals(targetRecordTypeUuid)) {
      throwTargetRecordTypeMismatchException(recordFieldData);
    } else {
      QueryRecordNodeStatus queryRecordNodeStatus = nestedCustomFieldHasInvalidPermissions(recordField);
      if (queryRecordNodeStatus.hasInvalidObjectSecurity()) {
        throwInsufficientPrivilegesNestedCustomFieldException();
      } else if (queryRecordNodeStatus.hasInvalidFieldSecurity()) {
        throwInsufficientRecordFieldSecurityPrivilegesNestedCustomFieldException();
      }
    }
  }

  /**
   * The message arguments are the custom field name and the UUID of the record type the user
   * lacked privileges on.
   */
  private void throwInsufficientPrivilegesException(RecordFieldData recordFieldData) throws QueryFilterFieldValidationException {
    throw new QueryFilterFieldValidationException(
        ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_FIELD_INSUFFICIENT_PRIVILEGES,
        new Object[] {customFieldName, recordFieldData.getInvalidRecordFieldMetadata().getInvalidRecordTypeUuid()});
  }

  /**
   * Also used when a record type or relationship target is not found during nested resolution.
   */
  private void throwInvalidFieldException(RecordFieldData recordFieldData) throws QueryFilterFieldValidationException {
    throw new QueryFilterFieldValidationException(
        ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_FIELD_INVALID,
        new Object[] {customFieldName, recordFieldData.getErrorDisplayText()});
  }

  private void throwTargetRecordTypeMismatchException(RecordFieldData recordFieldData) throws QueryFilterFieldValidationException {
    throw new QueryFilterFieldValidationException(
        ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_FIELD_TARGET_RECORD_TYPE_MISMATCH,
        new Object[] {customFieldName, recordFieldData.getErrorDisplayText()});
  }

  private void throwInsufficientPrivilegesNestedCustomFieldException() throws QueryFilterFieldValidationException {
    throw new QueryFilterFieldValidationException(
        ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_FIELD_NESTED_INSUFFICIENT_PRIVILEGES,
        new Object[] {customFieldName});
  }

  private void throwInsufficientRecordFieldSecurityPrivilegesNestedCustomFieldException() throws QueryFilterFieldValidationException {
    throw new QueryFilterFieldValidationException(
        ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_FIELD_NESTED_INSUFFICIENT_RECORD_FIELD_SECURITY_PRIVILEGES,
        new Object[] {customFieldName});
  }

  /**
   * The record type is resolved first because both the evaluator and the security check need it,
   * and the field-security check runs before nested evaluation, so a hidden field is reported
   * without its nested fields being evaluated.
   */
  public QueryRecordNodeStatus nestedCustomFieldHasInvalidPermissions(RecordField recordField)
      throws QueryFilterFieldValidationException {
    try {
      SupportsReadOnlyReplicatedRecordType recordTypeToSearch = getRecordTypeToSearch(recordField);
      NestedCustomFieldEvaluator nestedCustomFieldEvaluator = getNestedCustomFieldEvaluator(recordTypeToSearch);
      checkRecordFieldSecurity(recordTypeToSearch, recordField);
      return nestedCustomFieldEvaluator.nestedCustomFieldHasInvalidPermissions(recordField, queryRecordExprTreeConversionParams);
    } catch (CustomFieldInsufficientPrivilegesException | InvalidTargetRecordTypeException
             | InvalidRelationshipException | InsufficientPrivilegesException e) {
      // A caught field-security exception sets only the field flag; any other custom-field
      // privilege exception, an InsufficientPrivilegesException, or an
      // InvalidTargetRecordTypeException caused by one sets the object flag. An
      // InvalidRelationshipException, or a target-type exception with another cause, yields both
      // flags VALID, so validateRecordField throws nothing.
      boolean hasInvalidFieldSecurity = e instanceof CustomFieldInsufficientRecordFieldSecurityPrivilegesException;
      boolean isCustomFieldObjectPermissionException = e instanceof CustomFieldInsufficientPrivilegesException && !hasInvalidFieldSecurity;
      boolean hasInvalidObjectSecurity = isCustomFieldObjectPermissionException || e instanceof InsufficientPrivilegesException
          || (e instanceof InvalidTargetRecordTypeException && e.getCause() instanceof InsufficientPrivilegesException);
      return new QueryRecordNodeStatus(hasInvalidObjectSecurity ? ObjectSecurityStatus.INVALID : ObjectSecurityStatus.VALID,
          hasInvalidFieldSecurity ? FieldSecurityStatus.INVALID : FieldSecurityStatus.VALID);
    } catch (ObjectNotFoundException e) {
      // throwInvalidFieldException always throws, so the following return is never reached and
      // only satisfies the compiler.
      throwInvalidFieldException(recordField.getRecordFieldData());
      return QueryRecordNodeStatus.valid();
    }
  }

  /**
   * Builds a fresh evaluator for the given record type on each call, sharing this validator's
   * services.
   */
  public NestedCustomFieldEvaluator getNestedCustomFieldEvaluator(SupportsReadOnlyReplicatedRecordType recordTypeToSearch) {
    return new NestedCustomFieldEvaluator(recordTypeToSearch, queryRecordConversionServices);
  }

  /**
   * Starts from the field's own record type. With a relationship path, the last relationship's
   * target becomes the type to search, so a path from A to B to C yields C; without a path, the
   * field's record type is returned unchanged.
   */
  public SupportsReadOnlyReplicatedRecordType getRecordTypeToSearch(RecordField recordField)
      throws InvalidTargetRecordTypeException, InvalidRelationshipException, InsufficientPrivilegesException, ObjectNotFoundException {
    SupportsReadOnlyReplicatedRecordType recordTypeToSearch = queryRecordExprTreeConversionParams.getRecordTypeResolver()
        .getResolvedRecordTypeDefinition(recordField.getRecordTypeUuid());
    if (recordField.getRelationshipPath() != null) {
      List<RecordRelationshipInfo> relationshipInfoPath = queryRecordConversionServices.getRecordRelationshipService()
          .getRelationshipInfoPathWithResolver(recordField.getRelationshipPath(), recordTypeToSearch,
              queryRecordExprTreeConversionParams.getRecordTypeResolver());
      recordTypeToSearch = relationshipInfoPath.get(relationshipInfoPath.size() - 1).getTargetRecordType();
    }
    return recordTypeToSearch;
  }

  /**
   * Reports a hidden field by throwing an unchecked exception that carries the UUID of the checked
   * record type, leaving nestedCustomFieldHasInvalidPermissions to turn it into a status.
   */
  private void checkRecordFieldSecurity(SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition, RecordField recordField) {
    if (!queryRecordConversionServices.getRecordFieldSecurityService()
        .isFieldVisibleForLoggedInUser(baseRecordTypeDefinition, recordField.getUuid())) {
      throw new CustomFieldInsufficientRecordFieldSecurityPrivilegesException(baseRecordTypeDefinition.getUuid());
    }
  }

  /**
   * Hashes the same two fields that equals compares, keeping the two consistent; the services and
   * params play no part in either.
   */
  @Override
  public int hashCode() {
    return Objects.hash(targetRecordTypeUuid, customFieldName);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    QueryTimeCustomFieldFilterFieldValidator that = (QueryTimeCustomFieldFilterFieldValidator) o;
    return Objects.equals(targetRecordTypeUuid, that.targetRecordTypeUuid)
        && Objects.equals(customFieldName, that.customFieldName);
  }
}
