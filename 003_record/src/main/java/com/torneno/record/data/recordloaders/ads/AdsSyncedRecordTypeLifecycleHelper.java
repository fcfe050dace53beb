/*
 * Builds and runs ADS table operations across a synced record type's sync lifecycle: the shadow
 * table, the primary-keys-requiring-sync table, the intermediate sync filter table, the
 * shadow-to-live switch, and table drops. Record field types become ADS column types through one
 * fixed map, and the record ID field becomes the table's primary key. makeCreateShadowTxData,
 * createIntermediateSyncFilterTable and makeUpdateForSwitchShadowToLive return TxData for the
 * caller to commit. createPrimaryKeysRequiringSync, dropLiveTable and
 * dropIntermediateSyncFilterTable write through dataClient immediately. Each created table gets
 * the same TTL from getSyncLifecycleTTL.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.Type;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.Column;
import com.appian.data.client.api.write.TxData;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.data.recordloaders.SyncedRecordTypeLifecycleHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.schema.SyncConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdsSyncedRecordTypeLifecycleHelper implements SyncedRecordTypeLifecycleHelper {
  private final DataClient dataClient;
  private final SyncConfig syncConfig;
  private final RecordLevelSecurityService recordLevelSecurityService;
  private final FeatureToggleClient featureToggleClient;

  /**
   * Keyed by the portable type's QName string; GROUP and DOCUMENT are stored as Integer and
   * USERNAME as String, and a field type missing from the map yields a null ADS type from get.
   */
  private static final Map<String, Type> APPIAN_TYPE_TO_ADS_TYPE = Map.of(
      com.torneno.core.expr.portable.Type.BOOLEAN.getQNameAsString(), Type.Boolean,
      com.torneno.core.expr.portable.Type.INTEGER.getQNameAsString(), Type.Integer,
      com.torneno.core.expr.portable.Type.GROUP.getQNameAsString(), Type.Integer,
      com.torneno.core.expr.portable.Type.DOUBLE.getQNameAsString(), Type.Double,
      com.torneno.core.expr.portable.Type.STRING.getQNameAsString(), Type.String,
      com.torneno.core.expr.portable.Type.USERNAME.getQNameAsString(), Type.String,
      com.torneno.core.expr.portable.Type.DATE.getQNameAsString(), Type.Date,
      com.torneno.core.expr.portable.Type.TIME.getQNameAsString(), Type.Time,
      com.torneno.core.expr.portable.Type.TIMESTAMP.getQNameAsString(), Type.Timestamp,
      com.torneno.core.expr.portable.Type.DOCUMENT.getQNameAsString(), Type.Integer
  );

  public AdsSyncedRecordTypeLifecycleHelper(DataClient dataClient, SyncConfig syncConfig, RecordLevelSecurityService recordLevelSecurityService, FeatureToggleClient featureToggleClient) {
    this.dataClient = dataClient;
    this.syncConfig = syncConfig;
    this.recordLevelSecurityService = recordLevelSecurityService;
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public TxData makeCreateShadowTxData(String recordTypeUuid, List<ReadOnlyRecordSourceField> recordFields, String lastModifiedField) {
    // Stays null if no field is flagged as record ID; if several are flagged, the last one wins.
    String primaryKey = null;
    List<String> uniqueColumns = new ArrayList<>();
    List<Column> allColumns = new ArrayList<>(recordFields.size());
    for (ReadOnlyRecordSourceField field : recordFields) {
      final boolean isRecordId = field.getIsRecordId();
      // Column names are lowercased UUIDs here, unlike createIntermediateSyncFilterTable, which
      // keeps the UUID's case.
      final String fieldUuid = field.getUuid().toLowerCase();

      if (isRecordId) {
        // The else-if keeps the record ID column out of uniqueColumns even when it is also flagged
        // unique.
        primaryKey = fieldUuid;
      } else if (field.getIsUnique()) {
        uniqueColumns.add(fieldUuid);
      }

      Type adsType = APPIAN_TYPE_TO_ADS_TYPE.get(field.getType());
      // Size stays 0 for non-string columns. The record ID test comes first, so a record-ID string
      // that is also XL text gets 765, not 64000, and XL text gets 64000 only while the feature
      // toggle is on.
      int size = 0;
      if (Type.String.equals(adsType) && isRecordId) {
        size = 765;
      } else if (Type.String.equals(adsType) && field.getSubType() == RecordFieldSubtype.XL_TEXT
          && featureToggleClient.isFeatureEnabled("ae.insights-and-data-exploration.large-text-field")) {
        size = 64000;
      }

      // The third argument is false only for the record ID column.
      allColumns.add(new Column(fieldUuid, adsType, !isRecordId, size));
    }

    return AdsTxDataCreator.createShadowTable(recordTypeUuid, primaryKey, allColumns, uniqueColumns, getSyncLifecycleTTL(), lastModifiedField);
  }

  @Override
  public void createPrimaryKeysRequiringSync(String recordTypeUuid, ReadOnlyRecordSourceField recordIdSourceField) {
    Type adsType = APPIAN_TYPE_TO_ADS_TYPE.get(recordIdSourceField.getType());
    // The column name must match AdsSyncedPrimaryKeysHelper.UPDATED_PK_COLUMN, since reads and
    // writes of this table use that constant.
    int size = Type.String.equals(adsType) ? 765 : 0;
    Column primaryKeyColumn = new Column("primary_key", adsType, false, size);
    dataClient.write(AdsTxDataCreator.createPrimaryKeysRequiringSyncTable(recordTypeUuid, primaryKeyColumn, getSyncLifecycleTTL()));
  }

  @Override
  public TxData createIntermediateSyncFilterTable(String recordTypeUuid, List<ReadOnlyRecordSourceField> recordFields) {
    String primaryKey = null;
    List<Column> adsColumns = new ArrayList<>(recordFields.size());
    for (ReadOnlyRecordSourceField field : recordFields) {
      final boolean isRecordId = field.getIsRecordId();
      final String fieldUuid = field.getUuid();
      if (isRecordId) {
        primaryKey = fieldUuid;
      }

      Type adsType = APPIAN_TYPE_TO_ADS_TYPE.get(field.getType());
      int size = Type.String.equals(adsType) && isRecordId ? 765 : 0;
      adsColumns.add(new Column(fieldUuid, adsType, !isRecordId, size));
    }

    // Passes no unique columns and a null in the place where the shadow table passes
    // lastModifiedField.
    return AdsTxDataCreator.createTableWithTtlAndReplacement(AdsSyncTableRefs.getIntermediateSyncFilterTableFor(recordTypeUuid), primaryKey, adsColumns, Collections.emptyList(), getSyncLifecycleTTL(), null);
  }

  @Override
  public TxData makeUpdateForSwitchShadowToLive(SupportsReadOnlyReplicatedRecordType recordType) {
    // The security policy filter is fetched with admin rights and handed to the switch, so it is
    // built in the same TxData as the table switch.
    Query.Filter securityPolicyFilter = recordLevelSecurityService.getSecurityPolicyFilterAsAdmin(recordType);

    return AdsTxDataCreator.switchShadowTableToLiveTable(recordType.getUuid(), securityPolicyFilter);
  }

  public void dropLiveTable(String recordTypeUuid) {
    TableRef liveTableRef = AdsSyncTableRefs.getLiveTableRefForRecordType(recordTypeUuid);
    dataClient.write(TxData.add(AdsTxDataCreator.dropTableIfExists(liveTableRef)));
  }

  private Duration getSyncLifecycleTTL() {
    // Example: a max sync duration of 4 gives a TTL of 4 hours 30 minutes.
    return Duration.ofHours(syncConfig.getMaxSyncDuration()).plusMinutes(30L);
  }

  @Override
  public void dropIntermediateSyncFilterTable(String recordTypeUuid) {
    TableRef tableRef = AdsSyncTableRefs.getIntermediateSyncFilterTableFor(recordTypeUuid);
    TxData txData = TxData.add(AdsTxDataCreator.dropTableIfExists(tableRef));
    dataClient.write(txData);
  }
}
