/*
 * Answers every visibility check with true and ignores the record type, uuid and field passed in,
 * so it can stand wherever a FieldSecurityService is expected without restricting any field. The
 * listing method is the one exception: it throws UnsupportedOperationException. No state is kept,
 * so calls may come in any order.
 */
package com.torneno.record.recordfieldsecurity.service;

import com.torneno.core.data.RecordField;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * A {@link com.torneno.record.recordfieldsecurity.service.FieldSecurityService} that performs no security checks
 */
public class NoopFieldSecurityService implements FieldSecurityService {

  @Override
  public boolean isFieldVisibleForLoggedInUser(SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition, String fieldKey) {
    return true;
  }

  @Override
  public boolean isFieldVisibleForLoggedInUser(String baseRecordTypeUuid, String fieldKey)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    return true;
  }

  @Override
  public List<ReadOnlyRecordSourceField> getAllVisibleFieldsForLoggedInUser(String baseRecordTypeUuid)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    // Not supported by this implementation.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isFieldVisibleForLoggedInUser(SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition, ReadOnlyRecordSourceField fieldToValidate) {
    return true;
  }

  @Override
  public List<Boolean> areFieldsVisibleForLoggedInUser(RecordField[] fields) {
    // Returns one true per input field, in the same positions, so three fields give [true, true,
    // true]; the list is immutable, and a null array throws NullPointerException.
    return Collections.nCopies(fields.length, true);
  }

  @Override
  public boolean hasEnforcedBaseFieldSecurity() {
    // Reports false because this class enforces no field security at all, base fields included.
    return false;
  }

  @Override
  public <T> T withEnforcedRelatedFieldSecurity(Supplier<T> supplier) {
    // Runs the operation directly, with no enforcement scope set up, and returns its result
    // unchanged.
    return supplier.get();
  }
}
