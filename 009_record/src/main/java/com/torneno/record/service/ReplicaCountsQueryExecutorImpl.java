package com.torneno.record.service;

import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.appian.data.client.QueryResult;
import com.torneno.record.data.recordloaders.SyncSchemaHelper;
import com.torneno.record.domain.RecordTypeUniqueIdentifier;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordCountsLogger;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.types.ads.AttrRef;
import com.google.common.base.Stopwatch;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ReplicaCountsQueryExecutorImpl implements ReplicaCountsQueryExecutor {

    private static final Logger LOG = Logger.getLogger(ReplicaCountsQueryExecutorImpl.class);

    static final String REPLICA_COUNT_ALIAS = "num_record_instances";

    private final DataClient dataClient;
    private final RecordCountsLogger recordCountsLogger;
    private final SpringSecurityContext springSecurityContext;

    public ReplicaCountsQueryExecutorImpl(DataClient dataClient, RecordCountsLogger recordCountsLogger,
                                          SpringSecurityContext springSecurityContext) {
        this.dataClient = dataClient;
        this.recordCountsLogger = recordCountsLogger;
        this.springSecurityContext = springSecurityContext;
    }

    @Override
    @SuppressWarnings("WhileLoopReplaceableByForEach")
    public Map<SupportsReadOnlyReplicatedRecordType, Integer>
    countRowsOfRecordTypesInReplica(List<? extends SupportsReadOnlyReplicatedRecordType> recordTypeDefinitions) {

        // Empty input returns an immutable empty map without querying ADS or recording metrics.
        if (recordTypeDefinitions.isEmpty()) {
            return Collections.emptyMap();
        }

        Stopwatch stopwatch = Stopwatch.createStarted();

        int numDefinitions = recordTypeDefinitions.size();

        Map<String, Object> queries = new HashMap<>(numDefinitions);
        Map<String, Object> options = new HashMap<>(numDefinitions);
        // Results are kept ordered by record type id
        Map<SupportsReadOnlyReplicatedRecordType, Integer> recordTypeToRecordCountMap = new TreeMap<>(Comparator.comparing(RecordTypeUniqueIdentifier::getId));

        // Record types with equal ids share one TreeMap entry, and the later count replaces the
        // earlier one.
        for (SupportsReadOnlyReplicatedRecordType recordType : recordTypeDefinitions) {
            String recordTypeUuid = recordType.getUuid();
            //For each record type, check if there is a view and, if so, add the view name with the corresponding record UUID.
            String adsViewName = SyncSchemaHelper.qualifiedAdsViewName(recordTypeUuid);
            // Types without a view get no query, so they never appear in the result.
            if (adsViewName == null) continue;

            // Grouping over all rows yields a single row holding the count of ids.
            Query query = Query.searchSpace(adsViewName)
                    .group(Query.Groups.all())
                    .project(REPLICA_COUNT_ALIAS, Query.Projection.target(Query.Function.count(AttrRef.of("id"))));

            // Queries are keyed by UUID so each result can be matched back to its record type.
            queries.put(recordTypeUuid, query);
            options.put(recordTypeUuid, Query.Options.of());
        }

        QueryResult queryResult;
        // One failing query fails the whole batch, so a batch failure falls back to one query per
        // type.
        try {
            queryResult = runQuery(queries, options);
        } catch (Exception e) {
            LOG.debug("Error querying ADS for replica count of replicated records", e);
            // Run the queries individually and ignore any that error
            queryResult = runQueriesIndividually(queries);
        }

        for (SupportsReadOnlyReplicatedRecordType recordType : recordTypeDefinitions) {
            // Get the replica count of each record type that executed successfully in ADS
            String adsViewName = SyncSchemaHelper.qualifiedAdsViewName(recordType.getUuid());
            // The UUID key is tried first and the view name second. The fallback lookup is
            // evaluated even when the UUID key exists.
            @SuppressWarnings("unchecked") List<Map> recordTypeCountResultList =
                    (List<Map>)queryResult.getOrDefault(recordType.getUuid(), queryResult.get(adsViewName));
            if (recordTypeCountResultList == null) {
                // ADS query error: skip the count for this record type
                continue;
            }

            // Grouped count query returns at most one result
            @SuppressWarnings("unchecked") Map<String, Long> recordTypeCountResult = recordTypeCountResultList.get(0);
            // ADS returns the count as a Long. It is narrowed to int here.
            Integer count = recordTypeCountResult.get(REPLICA_COUNT_ALIAS).intValue();
            recordTypeToRecordCountMap.put(recordType, count);
        }

        // Elapsed time includes any individual retries after a batch failure.
        long replicaRowCountQueryResponseTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);

        int replicaRowCountQueryTotalCount = recordTypeToRecordCountMap.values().stream().reduce(0, Integer::sum);
        recordCountsLogger.logReplicaRowCountQueryResponseTime(replicaRowCountQueryResponseTime);
        recordCountsLogger.incrementReplicaRowCountQueryTotalCount(replicaRowCountQueryTotalCount);

        return recordTypeToRecordCountMap;
    }

    /**
     * Receives a map of ads queries and executes them individually (rather than batched)
     *
     * @param queries map of queries keyed by record type UUID
     * @return the combined result map, omitting queries that errored on execution
     */
    private QueryResult runQueriesIndividually(Map<String, Object> queries) {
        QueryResult queryResult = new QueryResult(new HashMap<>());
        for (Map.Entry<String, Object> entry : queries.entrySet()) {
            // Each query is sent on its own as a single-entry map
            String definitionUuid = entry.getKey();
            Map<String, Object> individualQuery = Collections.singletonMap(definitionUuid, entry.getValue());
            Map<String, Object> individualOption = Collections.singletonMap(definitionUuid, Query.Options.of());
            try {
                // Each result holds only its own UUID key, so merging cannot overwrite another
                // type's result.
                queryResult.putAll(runQuery(individualQuery, individualOption));
            } catch (Exception e) {
                LOG.debug("Error querying ADS for replica count of a record type with UUID: [" + definitionUuid + "]", e);
            }
        }
        return queryResult;
    }

    private QueryResult runQuery(Map<String, Object> queries, Map<String, Object> options) {
        // An empty query map skips the client call entirely and yields an empty result.
        return new QueryResult(queries.isEmpty() ? Collections.emptyMap() :
                springSecurityContext.runAsAdmin(() -> dataClient.query(queries, options)));
    }

}
