/*
 * Builds the row-count query bean from three inputs: the data client taken from
 * DataClientSingletonSupplier, a RecordCountsLogger bean and the Spring security context. The
 * metrics configuration is imported alongside it. RecordsSyncSpringConfig passes this query to its
 * incremental sync limit validator.
 */
package com.torneno.record;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.record.metrics.RecordCountsLogger;
import com.torneno.record.metrics.RecordReplicaMetricsSpringConfig;
import com.torneno.record.service.SyncedRecordsRowCountQuery;
import com.torneno.record.service.SyncedRecordsRowCountQueryImpl;
import com.torneno.security.auth.SpringSecurityContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({RecordReplicaMetricsSpringConfig.class})
public class RecordCountsSpringConfig {

    @Autowired
    private DataClientSingletonSupplier supplier;

    @Autowired
    private SpringSecurityContext springSecurityContext;


    @Bean
    public SyncedRecordsRowCountQuery replicaCountsQueryExecutor(RecordCountsLogger recordCountsLogger) {
        // supplier.get() is called when Spring creates this bean, so the constructor receives the
        // client obtained at that moment and not the supplier itself.
        return new SyncedRecordsRowCountQueryImpl(supplier.get(), recordCountsLogger, springSecurityContext);
    }
}
