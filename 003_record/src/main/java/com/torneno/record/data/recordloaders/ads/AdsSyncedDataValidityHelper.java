/*
 * Treats a record type's synced data as valid when its live table appears in the ADS table
 * catalog, and invalidates it by dropping that table. isValid checks one record type by querying
 * the catalog for the live table's namespace and name. findValid and findInvalid build every live
 * table name, check them all in a single catalog query with an in-filter, and split the given
 * uuids by whether their name came back. invalidate repeats the drop until it succeeds or the
 * configured retry duration runs out.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsException;
import com.appian.data.client.DataClient;
import com.appian.data.client.Reservation;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.TxData;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.sources.schema.SyncConfig;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class AdsSyncedDataValidityHelper implements SyncedDataValidityHelper {
    private static final LoggerProvider LOG = LoggerProvider.get(AdsSyncedDataValidityHelper.class);

    private final DataClient dataClient;
    private final SyncConfig syncConfig;

    public AdsSyncedDataValidityHelper(DataClient dataClient, SyncConfig syncConfig) {
        this.dataClient = dataClient;
        this.syncConfig = syncConfig;
    }

    @Override
    public boolean isValid(String recordTypeUuid) {
        TableRef liveTableRef = AdsSyncTableRefs.getLiveTableRefForRecordType(recordTypeUuid);
        Query query = Query.target(DataClient.ADS_TABLE)
            .project(DataClient.ADS_TABLE_NAME.getName())
            .filter(Query.Filter.and(
                Query.Filter.eq(DataClient.ADS_TABLE_NAMESPACE, liveTableRef.getNamespace()),
                Query.Filter.eq(DataClient.ADS_TABLE_NAME, liveTableRef.getName())));
        // A match needs both the namespace and the name, so a result of zero rows means the live
        // table is absent and the data is invalid.
        return dataClient.query(query)
            .execute()
            .size() == 1;
    }

    @Override
    public Set<String> findInvalid(Collection<String> recordTypeUuids) {
        return filterRecordTypeUuids(recordTypeUuids, true);
    }

    public Set<String> findValid(Collection<String> recordTypeUuids) {
        return filterRecordTypeUuids(recordTypeUuids, false);
    }

    public void invalidate(String recordTypeUuid) {
        // With a null reservation, the write is sent with an empty options map.
        invalidate(recordTypeUuid, null);
    }

    public void invalidate(String recordTypeUuid, Reservation reservation) {
        long maxDurationMilliseconds = syncConfig.getRecordTypeInvalidationRetryMaxDurationMilliseconds();

        // The drop is built once before the loop, so every attempt sends the same write.
        TxData dropTable = AdsTxDataCreator.dropTableIfExists(AdsSyncTableRefs.getLiveTableRefForRecordType(recordTypeUuid));
        AdsException lastCaughtException = null;
        RetryHelper retryHelper = new RetryHelper(maxDurationMilliseconds);
        while (retryHelper.keepRetrying()) {
            try {
                Map<String, Object> txDataOptions = (reservation == null) ? Map.of() :
                    Map.of("writeReservation", reservation);
                dataClient.write(dropTable, txDataOptions);
                // Success returns at once, so the error log and throw below run only after
                // retrying has stopped.
                return;
            } catch (AdsException adsException) {
                LOG.nonSensitive().warn(adsException, AdsSyncHelperLoggingString.FAILURE_TO_INVALIDATE_WITH_RETRY, recordTypeUuid);
                lastCaughtException = adsException;
                retryHelper.sleep();
            }
        }

        LOG.nonSensitive().error(lastCaughtException, AdsSyncHelperLoggingString.INVALIDATE_FAILED, recordTypeUuid);
        // If the loop never ran, no exception was caught, lastCaughtException is null, and a
        // RuntimeException is thrown in its place.
        throw Optional.ofNullable(lastCaughtException).orElseThrow(() ->
                new RuntimeException("Unexpected: invalidation retry duration exceeded without ADS exception"));
    }

    private Set<String> filterRecordTypeUuids(Collection<String> recordTypeUuids, boolean returnInvalidRecordTypeUuids) {
        List<String> recordTypeLiveNames = recordTypeUuids.stream()
            .map(AdsSyncTableRefs::getLiveRecordTypeTableName)
            .collect(Collectors.toList());

        Set<String> validLiveNames = findValidLiveNames(recordTypeLiveNames);

        return recordTypeUuids.stream()
            .filter((recordTypeUuid) -> {
                String liveName = AdsSyncTableRefs.getLiveRecordTypeTableName(recordTypeUuid);
                // The boolean comparison keeps uuids whose name is missing when the flag is true,
                // and those found when it is false. For example, with uuids A and B and only A's
                // table found, findInvalid returns {B} and findValid returns {A}. Duplicate uuids
                // collapse in the returned set.
                return returnInvalidRecordTypeUuids != validLiveNames.contains(liveName);
            })
            .collect(Collectors.toSet());
    }

    private Set<String> findValidLiveNames(Collection<String> recordTypeLiveNames) {
        String namespace = AdsSyncTableRefs.Namespace.RECORDS_NAMESPACE.getValue();
        String adsTableName = DataClient.ADS_TABLE_NAME.getName();
        Query query = Query.target(DataClient.ADS_TABLE)
            .project(adsTableName)
            .filter(Query.Filter.and(
                Query.Filter.eq(DataClient.ADS_TABLE_NAMESPACE, namespace),
                Query.Filter.in(DataClient.ADS_TABLE_NAME, recordTypeLiveNames)));
        List<Map<String, Object>> result = dataClient.query(query)
            .execute();

        // Each name is turned into a string so that it can be compared with the names that
        // filterRecordTypeUuids builds from the uuids.
        return result.stream()
            .map((res) -> res.get(adsTableName))
            .map(Object::toString)
            .collect(Collectors.toSet());
    }
}
