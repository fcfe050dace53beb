/*
 * Collects the string keys of the toggles that govern persisting records and related records.
 */
package com.torneno.record.configuration;

public final class PersistRecordsFeatureToggles
{
  /**
   * Every key shares the prefix ae.records-data-sync.persistRecords., so a change to that prefix
   * must be made in each constant.
   */
  public static final String PERSIST_RECORDS_WRITES_FEATURE_TOGGLE =
      "ae.records-data-sync.persistRecords.writes";

  public static final String PERSIST_RECORDS_DELETES_FEATURE_TOGGLE =
      "ae.records-data-sync.persistRecords.deletes";

  public static final String PERSIST_RECORDS_RDBMS_SEQUENCES =
      "ae.records-data-sync.persistRecords.rdbmsSequences";

  public static final String PERSIST_RECORDS_ONLY_CHANGES_FEATURE_TOGGLE =
      "ae.records-data-sync.persistRecords.onlyChanges";

  /**
   * The related-records keys add a relatedRecords segment and cover writes, deletes, events,
   * ignoring validations and output fields.
   */
  public static final String PERSIST_RELATED_RECORDS_WRITES_FEATURE_TOGGLE =
      "ae.records-data-sync.persistRecords.relatedRecords.writes";

  public static final String PERSIST_RELATED_RECORDS_DELETES_FEATURE_TOGGLE =
      "ae.records-data-sync.persistRecords.relatedRecords.deletes";

  public static final String PERSIST_RELATED_RECORDS_WRITES_WITH_EVENTS_FEATURE_TOGGLE =
      "ae.records-data-sync.persistRecords.relatedRecords.events";

  public static final String PERSIST_RELATED_RECORDS_WRITES_IGNORE_VALIDATIONS_FEATURE_TOGGLE =
      "ae.records-data-sync.persistRecords.relatedRecords.ignoreValidations";

  public static final String PERSIST_RELATED_RECORDS_OUTPUT_INCLUDES_ALL_FIELDS_FEATURE_TOGGLE =
      "ae.records-data-sync.persistRecords.relatedRecords.outputIncludesAllFields";

  /**
   * The private constructor keeps this constants holder from being instantiated.
   */
  private PersistRecordsFeatureToggles() {}
}
