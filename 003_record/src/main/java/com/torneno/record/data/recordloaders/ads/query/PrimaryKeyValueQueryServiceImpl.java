/*
 * Runs a data client query and streams the result pages into a consumer. The consumer formats each
 * page into primary key values and appends them to a single list, which is returned once stream
 * returns.
 */
package com.torneno.record.data.recordloaders.ads.query;

import com.appian.data.client.DataClient;
import com.appian.data.client.StreamConsumer;
import com.appian.data.client.api.query.Query;
import com.torneno.record.data.query.PrimaryKeyValueQueryService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PrimaryKeyValueQueryServiceImpl implements PrimaryKeyValueQueryService {

    private final DataClient dataClient;

    public PrimaryKeyValueQueryServiceImpl(DataClient dataClient) {
        this.dataClient = dataClient;
    }

    /**
     * Execute the query and return query results corresponding to primary key values
     */
    @Override
    public List<Object> getPrimaryKeyValues(Query adsQuery, Function<List<Map<String, Object>>, List<Object>> queryResultsFormatter) {
        // Captured by the anonymous consumer, which appends to it page by page in arrival order.
        List<Object> queryResults = new ArrayList<>();
        StreamConsumer queryResultObserver = new StreamConsumer() {
            @Override
            public void consume(List<Map<String, Object>> list) {
                queryResults.addAll(queryResultsFormatter.apply(list));
            }

            @Override
            public void onComplete(Map<String, Object> map) {}
        };
        dataClient.query(adsQuery)
                .withOptions(Map.of("queryMaxResponseSizeBytes", Long.MAX_VALUE))
                .stream(queryResultObserver);
        return queryResults;
    }
}
