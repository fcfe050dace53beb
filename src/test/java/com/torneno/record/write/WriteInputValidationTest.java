/*
 * Checks that bad write input is refused and leaves the source unchanged, and that the expression
 * function reporting the latest Write Records version returns 6. Each refusal test starts from
 * WriteRecordsTest.synced, a fresh table holding 1 apple and 2 pear. refusal runs a write through
 * the version-specific behavior as admin and asserts that the first WriteResult failed. errorCode
 * turns that result's first exception into an ErrorCode. WriteRecordsTest.sourceRows then shows
 * that the refused write added no row.
 */
package com.torneno.record.write;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.record.Steps;
import com.torneno.record.activity.RecordMutationActivityValidator;
import com.torneno.record.service.RecordMutationAction;
import com.torneno.record.activity.VersionSpecificBehaviorFactory;
import com.torneno.record.activity.WriteResult;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicaSourceWriteOrigin;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.record.sync.SyncedTypes;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Job 20: record mutation input and the record events configuration are validated before anything
 * is written (RecordMutationActivityValidatorImpl, RecordEventsValidatorImpl);
 * job 21: the expression function sys!getWriteRecordsSmartServiceLatestVersion.
 */
class WriteInputValidationTest {

  @Test
  void refusesTwoDifferentWritesOfOneRecordAndWritesNothing() throws Exception {
    SupportsReadOnlyReplicatedRecordType recordType = WriteRecordsTest.synced();

    // Version 1 refuses the repeated id; the current version, which merges the maps of one record, the conflict.
    assertEquals(ErrorCode.RECORD_MUTATION_DUPLICATE_RECORD_ID, refusal(recordType, 1));
    assertEquals(ErrorCode.RECORD_UPDATE_CONFLICTING_FIELD_CHANGE, refusal(recordType, 6));
    // Both refusals ran against the same table, yet only rows 1 and 2 remain, so neither version
    // wrote fig or kiwi for id 4 before refusing.
    assertEquals(Map.of(1, "apple", 2, "pear"), WriteRecordsTest.sourceRows(recordType));
  }

  @Test
  void refusesToCaptureEventsOfARecordTypeWithoutAnEventsConfiguration() throws Exception {
    SupportsReadOnlyReplicatedRecordType recordType = WriteRecordsTest.synced();

    // Only the single record (4, fig) is passed, so no repeated id can cause this refusal; it
    // comes from asking to capture events on a type built by synced().
    assertEquals(ErrorCode.RECORD_UPDATE_EVENTS_NOT_CONFIGURED, refusal(recordType, 6, true, 4, "fig"));
    assertEquals(Map.of(1, "apple", 2, "pear"), WriteRecordsTest.sourceRows(recordType));
  }

  static ErrorCode refusal(SupportsReadOnlyReplicatedRecordType recordType, int version) throws Exception {
    // The default case writes id 4 twice with different names, fig and kiwi, without capturing
    // events.
    return refusal(recordType, version, false, 4, "fig", 4, "kiwi");
  }

  static ErrorCode refusal(SupportsReadOnlyReplicatedRecordType recordType, int version, boolean captureEvents,
      Object... idsAndNames) throws Exception {
    // idsAndNames are (id, name) pairs for WriteRecordsTest.records: one pair becomes a single
    // record map and several become a list.
    List<WriteResult> results = Steps.asAdmin(() -> bean(VersionSpecificBehaviorFactory.class)
        .getWriteVersionSpecificBehavior(version, recordType.getUuid(), Map.of(), captureEvents, WriteRecordsTest.SESSION)
        .writeRecords(WriteRecordsTest.records(recordType, idsAndNames),
            new RecordWriteContext(ReplicaSourceWriteOrigin.SMART_SERVICE_WRITE_RECORDS),
            bean(RecordMutationActivityValidator.class), bean(ReplicatedRecordTypeLookup.class),
            bean(SourceTableUrnParser.class), WriteRecordsTest.SESSION));
    // A refusal must come back as an unsuccessful first result; a thrown exception would instead
    // end the test as an error here.
    assertFalse(results.get(0).isSuccessful());
    // errorCode casts to AppianRuntimeException, so any other kind of exception fails the test
    // with a ClassCastException rather than a wrong code.
    return errorCode(results.get(0).getErrors().get(0).getException());
  }

  @Test
  void refusesNullInputAndRecordTypesWhoseSyncedDataIsNotValid() throws Exception {
    RecordMutationActivityValidator validator = bean(RecordMutationActivityValidator.class);
    assertEquals(ErrorCode.RECORD_MUTATION_NULL_INPUT,
        errorCode(validator.validateRecordMapInputs(Value.getNull(), RecordMutationAction.WRITE).getValidationError()));

    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, name varchar(40))");
    // Unlike synced(), this type is never passed to SyncedTypes.syncNow, which is the case the
    // validator reports as an invalid sync.
    SupportsReadOnlyReplicatedRecordType neverSynced = SyncedTypes.create(table, "id");
    assertEquals(ErrorCode.RECORD_MUTATION_INPUT_SYNC_INVALID, errorCode(Steps.asAdmin(() -> validator
        .validateRecordMapInputs(WriteRecordsTest.records(neverSynced, 1, "apple"), RecordMutationAction.WRITE)
        .getValidationError())));
  }

  @Test
  void theLatestWriteRecordsVersionIsSix() throws Exception {
    // assertEquals compares boxed objects here, so the value must be an Integer 6; a Long 6 would
    // not be equal.
    assertEquals(6, eval("sys!getWriteRecordsSmartServiceLatestVersion()").getValue());
    // The function is called with one argument, which must throw.
    assertThrows(Exception.class, () -> eval("sys!getWriteRecordsSmartServiceLatestVersion(1)"));
  }

  static Value<?> eval(String expression) throws Exception {
    // Each call builds a new top-level context and evaluates as admin.
    return Steps.asAdmin(() -> bean(AppianScriptEngine.class).eval(expression, AppianScriptContextBuilder.init().buildTop()));
  }

  static ErrorCode errorCode(Exception e) {
    return ((AppianRuntimeException) e).getErrorCode();
  }
}
