/*
 * Builds a Quartz scheduler factory that takes its properties from the in-memory store helper
 * instead of the data-source defaults, using the sync scheduler instance name from
 * ReplicaSchedulerSpringConfig. Because it is primary, an unqualified SchedulerFactoryBean
 * injection picks this one over the database-backed factory.
 */
package com.torneno.record;

import com.torneno.quartz.SchedulerProperties;
import com.torneno.quartz.config.SchedulerConfigurationApi;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class InMemoryReplicaSchedulerSpringConfig {
    // Primary because a schedulerFactoryBean bean is also defined in ReplicaSchedulerSpringConfig.
    @Primary
    @Bean
    public SchedulerFactoryBean schedulerFactoryBean(@Qualifier("syncSchedulerConfig") SchedulerConfigurationApi syncSchedulerConfig,
                                                     SpringBeanJobFactory springBeanJobFactory) {
        SchedulerFactoryBean schedulerFactory = new SchedulerFactoryBean();
        schedulerFactory.setJobFactory(springBeanJobFactory);
        // No data source config, tracing listener or auto-startup flag is set here, so Spring's
        // default of starting the scheduler with the context applies, unlike the factories in
        // ReplicaSchedulerSpringConfig.
        schedulerFactory.setQuartzProperties(SchedulerProperties.getPropertiesForInMemoryStore(syncSchedulerConfig,
                         ReplicaSchedulerSpringConfig.RECORD_SYNC_SCHEDULER_INSTANCE_NAME));
        return schedulerFactory;
    }
}
