/*
 * Decides field visibility by evaluating each field's membership expression for the current user,
 * looking up record types by uuid as it goes. Plain fields are checked on their own record type.
 * Fields with a relationship path are either let through or checked hop by hop. Which of the two
 * happens depends on a per-thread mode, switched on by withEnforcedRelatedFieldSecurity, and on
 * the instance's precedent flag. A lookup that fails for lack of privileges or because the object
 * is absent makes the field invisible.
 */
package com.torneno.record.recordfieldsecurity.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.script.ScriptException;

import com.torneno.core.data.RecordField;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Field-level security for the logged-in user: a field with a security membership filter is
 * visible only to the users for whom that expression is true; a field without one, or unknown to
 * the record type, is not security controlled. When data stewards are exempt, a system
 * administrator (who holds the data steward privilege on every record type) sees every field.
 * Fields reached through relationships are checked on the related record type, and their whole
 * relationship path must be visible, while related-field security is enforced.
 */
public class FieldSecurityServiceImpl implements FieldSecurityService {
  /**
   * Static and per thread, so every instance on that thread shares it. It starts false and is
   * reset in a finally block.
   */
  private static final ThreadLocal<Boolean> ENFORCING_RELATED = ThreadLocal.withInitial(() -> false);

  private final ReplicatedRecordTypeLookup recordTypeLookup;
  private final AppianScriptEngine scriptEngine;
  /**
   * When true, a system administrator skips the membership expression entirely.
   */
  private final boolean dataStewardsSeeAllFields;
  /**
   * When true, base-only mode never applies, so relationship paths are always checked.
   */
  private final boolean validatePrecedentRelationships;

  public FieldSecurityServiceImpl(ReplicatedRecordTypeLookup recordTypeLookup, AppianScriptEngine scriptEngine,
      boolean dataStewardsSeeAllFields, boolean validatePrecedentRelationships) {
    this.recordTypeLookup = recordTypeLookup;
    this.scriptEngine = scriptEngine;
    this.dataStewardsSeeAllFields = dataStewardsSeeAllFields;
    this.validatePrecedentRelationships = validatePrecedentRelationships;
  }

  @Override
  public boolean isFieldVisibleForLoggedInUser(SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition, String fieldKey) {
    Optional<ReadOnlyRecordSourceField> field = findField(baseRecordTypeDefinition, fieldKey);
    // A field found neither by uuid nor by name is visible.
    return field.isEmpty() || isVisible(field.get());
  }

  @Override
  public boolean isFieldVisibleForLoggedInUser(String baseRecordTypeUuid, String fieldKey)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    // Lookup failures are not caught here; they reach the caller.
    return isFieldVisibleForLoggedInUser(recordTypeLookup.getByUuid_readOnly(baseRecordTypeUuid), fieldKey);
  }

  @Override
  public List<ReadOnlyRecordSourceField> getAllVisibleFieldsForLoggedInUser(String baseRecordTypeUuid)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    List<ReadOnlyRecordSourceField> visible = new ArrayList<>();
    // The fields come from the same lookup, so the visible fields keep the record type's order.
    for (ReadOnlyRecordSourceField field : recordTypeLookup.getByUuid_readOnly(baseRecordTypeUuid).getRecordFieldsReadOnly()) {
      if (isVisible(field)) {
        visible.add(field);
      }
    }
    return visible;
  }

  @Override
  public boolean isFieldVisibleForLoggedInUser(SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
      ReadOnlyRecordSourceField fieldToValidate) {
    // A null field counts as visible. Otherwise only the field's own membership expression
    // decides.
    return fieldToValidate == null || isVisible(fieldToValidate);
  }

  @Override
  public List<Boolean> areFieldsVisibleForLoggedInUser(RecordField[] fields) {
    // The result lines up with the input: entry i tells whether fields[i] is visible.
    List<Boolean> result = new ArrayList<>(fields.length);
    for (RecordField field : fields) {
      result.add(isVisible(field));
    }
    return result;
  }

  /** True outside {@link #withEnforcedRelatedFieldSecurity}, unless precedent relationships are validated. */
  @Override
  public boolean hasEnforcedBaseFieldSecurity() {
    return !validatePrecedentRelationships && !ENFORCING_RELATED.get();
  }

  @Override
  public <T> T withEnforcedRelatedFieldSecurity(Supplier<T> supplier) {
    // A nested call leaves the flag alone. Only the outermost call resets it, so an inner call
    // cannot switch enforcement off early.
    if (ENFORCING_RELATED.get()) {
      return supplier.get();
    }
    ENFORCING_RELATED.set(true);
    try {
      return supplier.get();
    } finally {
      // Runs even when the supplier throws, so the thread never carries the mode into unrelated
      // work.
      ENFORCING_RELATED.set(false);
    }
  }

  private boolean isVisible(RecordField field) {
    SupportsReadOnlyReplicatedRecordType recordType;
    try {
      // The field's record type uuid names the base record type, where any relationship path
      // starts.
      recordType = recordTypeLookup.getByUuid_readOnly(field.getRecordTypeUuid());
    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      return false;
    }
    List<String> path = field.getRelationshipPath();
    if (path == null || path.isEmpty()) {
      // A field without a path is checked directly, by uuid or name, on its own record type.
      return isFieldVisibleForLoggedInUser(recordType, field.getUuid());
    }
    // In base-only mode, a related field is let through without checking its path.
    if (hasEnforcedBaseFieldSecurity()) {
      return true;
    }
    // Each hop is resolved on the record type reached so far. For path [r1, r2] from A, r1 leads
    // to B, and r2 is looked up on B and leads to C. The field itself is then checked on C.
    for (String relationshipUuid : path) {
      Optional<ReadOnlyRecordRelationship> relationship = recordType.getReadOnlyRecordRelationshipByUuid(relationshipUuid);
      if (relationship.isEmpty()) {
        // A relationship that the current record type does not have is an error, not a hidden
        // field.
        throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, field.toString());
      }
      // Both ends of every join must be visible: the source field on the current type and the
      // target field on the next.
      if (!isFieldVisibleForLoggedInUser(recordType, relationship.get().getSourceRecordTypeFieldUuid())) {
        return false;
      }
      try {
        recordType = recordTypeLookup.getByUuid_readOnly(relationship.get().getTargetRecordTypeUuid());
      } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
        return false;
      }
      if (!isFieldVisibleForLoggedInUser(recordType, relationship.get().getTargetRecordTypeFieldUuid())) {
        return false;
      }
    }
    return isFieldVisibleForLoggedInUser(recordType, field.getUuid());
  }

  private static Optional<ReadOnlyRecordSourceField> findField(SupportsReadOnlyReplicatedRecordType recordType, String fieldKey) {
    Optional<ReadOnlyRecordSourceField> byUuid = recordType.getReadOnlyRecordFieldByUuid(fieldKey);
    if (byUuid.isPresent()) {
      return byUuid;
    }
    // Falls back to matching the field name. A null key matches nothing, and the first field with
    // that name wins.
    return recordType.getRecordFieldsReadOnly().stream().filter(f -> fieldKey != null && fieldKey.equals(f.getFieldName()))
        .findFirst();
  }

  private boolean isVisible(ReadOnlyRecordSourceField field) {
    String membership = field.getRecordFieldSecurityMembershipFilter();
    if (membership == null || membership.trim().isEmpty()) {
      return true;
    }
    // Reached only for a controlled field, after the cheap blank test.
    if (dataStewardsSeeAllFields && SpringSecurityContextHelper.getCurrentSecurityContext().isSystemAdministrator()) {
      return true;
    }
    try {
      // Each evaluation gets a context built fresh for that call.
      Value<?> value = scriptEngine.eval(membership, AppianScriptContextBuilder.init().build());
      // Only a true result shows the field; null, or a null value, hides it.
      return value != null && !value.isNull() && value.booleanValue();
    } catch (ScriptException e) {
      // An expression that fails to evaluate ends the whole check with an error rather than hiding
      // the field.
      throw new AppianRuntimeException(e, ErrorCode.EXPRESSION_ERROR, e.getMessage());
    }
  }
}
