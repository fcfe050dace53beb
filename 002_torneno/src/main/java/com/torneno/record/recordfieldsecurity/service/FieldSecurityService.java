package com.torneno.record.recordfieldsecurity.service;

import com.torneno.core.data.RecordField;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.List;
import java.util.function.Supplier;

/**
 * Service that enforces field-level security for the logged-in user.
 */
public interface FieldSecurityService {
  /**
   * Validates if a field is visible for the logged-in user
   * @param baseRecordTypeDefinition the record type to validate
   * @param fieldKey the field key to validate
   * @return true if the field is visible to the logged-in user, or is not security controlled
   */
  boolean isFieldVisibleForLoggedInUser(SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition, String fieldKey);

  /**
   * Validates if a field is visible for the logged-in user
   * @param baseRecordTypeUuid the uuid of the record type the field belongs to
   * @param fieldKey the field key to validate
   * @return true if the field is visible to the logged-in user, or is not security controlled
   */
  boolean isFieldVisibleForLoggedInUser(String baseRecordTypeUuid, String fieldKey) throws InsufficientPrivilegesException, ObjectNotFoundException;

  /**
   * Returns a list of visible fields for the given record type and user.
   * visibleFields is recordTypeDefinition.getSourceFields() minus the fields that are supposed to be hidden from the user
   * @param baseRecordTypeUuid the record type to obtain the visible fields for
   * @return a ReadOnlyRecordSourceField of the visible fields
   */
  List<ReadOnlyRecordSourceField> getAllVisibleFieldsForLoggedInUser(String baseRecordTypeUuid) throws InsufficientPrivilegesException, ObjectNotFoundException;

  /**
   * Validates if a field is visible for the logged-in user
   * @param baseRecordTypeDefinition the record type to validate
   * @param fieldToValidate the field to validate
   * @return true if the field is visible to the logged-in user, or is not security controlled
   */
  boolean isFieldVisibleForLoggedInUser(SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition, ReadOnlyRecordSourceField fieldToValidate);

  /**
   * Returns a list of booleans for whether each specified field is visible to the logged-in user
   * The fields MUST all be configured for a single source record type and field level security is checked for all the relationship paths of the record fields
   * @param fields the record fields for which to validate visibility
   * @return a List containing booleans for whether each field is visible to the logged-in user
   */
  List<Boolean> areFieldsVisibleForLoggedInUser(RecordField[] fields);

  /**
   * Returns true if this field security service will enforce only base record field security (on fields owned by the source record type).
   * @see #withEnforcedRelatedFieldSecurity(Supplier)
   * @return true if this field security service will enforce only base record field security (on fields owned by the source record type).
   */
  boolean hasEnforcedBaseFieldSecurity();

  /**
   * Enforces access to fields in this service via relationship paths (related fields) when reading data in the scope of
   * the provided operation.
   * <p>
   * Does nothing when the scope of the operation is a 'superset' of the current scope.
   * (that is, running operation {@code x()} inside {@code f(g(h(x)))} will have no effect when g(), f(), etc. have already
   * enforced related fields).
   *
   * @param supplier that contains the operation to run while enforcing security.
   * @return the result of the operation.
   */
  <T> T withEnforcedRelatedFieldSecurity(Supplier<T> supplier);
}
