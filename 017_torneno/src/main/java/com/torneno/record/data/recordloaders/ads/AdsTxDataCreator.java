/*
 * Static factory of data service transactions for a record type's sync tables. It resolves table
 * references through AdsSyncTableRefs and wraps TxData calls that create, rename and drop those
 * tables. Both table creators go through createTableWithTtlAndReplacement. The switch renames the
 * shadow table onto the live name and attaches the security policy in one combined TxData.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.Column;
import com.appian.data.client.api.write.TxData;
import java.time.Duration;
import java.util.List;

/** Builds the TxData that create, switch and drop the sync tables of a record type. */
public final class AdsTxDataCreator {
  private AdsTxDataCreator() {
  }

  /** The shadow table of a record type, replacing any earlier one. */
  public static TxData createShadowTable(String recordTypeUuid, String primaryKey, List<Column> columns,
      List<String> uniqueColumns, Duration ttl, String lastModifiedField) {
    return createTableWithTtlAndReplacement(AdsSyncTableRefs.getShadowTableRefForRecordType(recordTypeUuid),
        primaryKey, columns, uniqueColumns, ttl, lastModifiedField);
  }

  /** The table of primary keys that still need syncing, keyed by its one column. */
  public static TxData createPrimaryKeysRequiringSyncTable(String recordTypeUuid, Column primaryKeyColumn, Duration ttl) {
    // The primary key column is both the only column and the key, with no unique columns and no
    // last-modified field.
    return createTableWithTtlAndReplacement(
        AdsSyncTableRefs.getPrimaryKeysRequiringSyncTableRefForRecordType(recordTypeUuid),
        primaryKeyColumn.getName(), List.of(primaryKeyColumn), List.of(), ttl, null);
  }

  /** A table that expires after the ttl and replaces a table of the same name. */
  public static TxData createTableWithTtlAndReplacement(TableRef table, String primaryKey, List<Column> columns,
      List<String> uniqueColumns, Duration ttl, String lastModifiedField) {
    return TxData.createTable(table, primaryKey, columns, uniqueColumns, ttl, true);
  }

  /** Makes the shadow table the live one, with the record type's security policy filter. */
  public static TxData switchShadowTableToLiveTable(String recordTypeUuid, Query.Filter securityPolicyFilter) {
    TableRef live = AdsSyncTableRefs.getLiveTableRefForRecordType(recordTypeUuid);
    // The policy is set on the live reference, a name the shadow table takes only through the
    // rename it is combined with.
    return TxData.add(TxData.renameTable(AdsSyncTableRefs.getShadowTableRefForRecordType(recordTypeUuid), live),
        TxData.setSecurityPolicy(live, securityPolicyFilter));
  }

  public static TxData dropTableIfExists(TableRef table) {
    return TxData.dropTable(table, true);
  }
}
