/*
 * Wires record replication scheduling into Spring. Three Quartz scheduler factories (bulk sync,
 * incremental sync and reaper) share one autowiring job factory, a tracing job listener and
 * data-source-backed properties. Services are then built on top of those factories.
 * ScheduleManagerImpl receives the bulk and incremental factories plus the cron compiler, and the
 * schedule-updating observer, the bulk-load enqueuer and the retry utility all call through that
 * one schedule manager. The reaper factory feeds only the background job scheduler. No factory
 * here starts its scheduler with the context.
 */
package com.torneno.record;

import com.torneno.features.FeatureToggleClient;
import com.torneno.globalization.TimezoneLookup;
import com.torneno.quartz.AutowiringSpringBeanJobFactory;
import com.torneno.quartz.SchedulerProperties;
import com.torneno.record.TracingJobListener;
import com.torneno.quartz.config.SchedulerConfigurationApi;
import com.torneno.rdbms.datasource.DataSourceConfig;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.replica.RecordSyncObserver;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventReadService;
import com.torneno.record.service.BulkLoadEnqueuerService;
import com.torneno.record.service.BulkLoadEnqueuerServiceImpl;
import com.torneno.record.service.RecordDataSyncRetryUtility;
import com.torneno.record.service.RecordDataSyncRetryUtilityImpl;
import com.torneno.record.service.ReplicaSyncPoller;
import com.torneno.record.service.ReplicaSyncPollerImpl;
import com.torneno.record.service.ScheduleManager;
import com.torneno.record.service.quartz.RecordReplicaBackgroundJobScheduler;
import com.torneno.record.service.quartz.scheduling.RecordTypeSyncScheduleUpdatingObserver;
import com.torneno.record.service.quartz.scheduling.ScheduleManagerImpl;
import com.torneno.record.service.quartz.scheduling.cron.ScheduleToCronCompiler;
import com.torneno.record.service.quartz.scheduling.cron.compilation.CronDataCompiler;
import com.torneno.record.service.quartz.scheduling.cron.compilation.mapping.DailyJsonToCronDataMapper;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfiguration;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import java.util.List;

import org.quartz.JobListener;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@Import(TracingSpringConfig.class)
public class ReplicaSchedulerSpringConfig {
    /**
     * Instance names keep the three schedulers apart when their properties are built; the
     * in-memory config reuses the sync name.
     */
    public static final String RECORD_SYNC_SCHEDULER_INSTANCE_NAME = "RecordSyncScheduler";
    public static final String RECORD_REAPER_SCHEDULER_INSTANCE_NAME = "RecordReaperScheduler";
    public static final String RECORD_INCREMENTAL_SYNC_SCHEDULER_INSTANCE_NAME = "RecordIncrementalSyncScheduler";

    /**
     * One job factory instance is injected into every scheduler factory, so jobs built by any
     * scheduler get the same bean wiring.
     */
    @Bean
    public SpringBeanJobFactory autowiringSpringBeanJobFactory() {
        return new AutowiringSpringBeanJobFactory();
    }

    /**
     * Bulk sync scheduler, selected elsewhere by the qualifier "schedulerFactoryBean"; its
     * properties combine the sync scheduler config with the shared data source config.
     */
    @Bean
    public SchedulerFactoryBean schedulerFactoryBean(@Qualifier("syncSchedulerConfig") SchedulerConfigurationApi syncSchedulerConfig,
                                                     DataSourceConfig dataSourceConfig,
                                                     SpringBeanJobFactory springBeanJobFactory,
                                                     SafeTracer tracer) {
        SchedulerFactoryBean schedulerFactory = new SchedulerFactoryBean();
        schedulerFactory.setJobFactory(springBeanJobFactory);
        schedulerFactory.setQuartzProperties(SchedulerProperties.getDefaultProperties(syncSchedulerConfig,
                dataSourceConfig, RECORD_SYNC_SCHEDULER_INSTANCE_NAME));
        // Each job run on this scheduler passes through TracingJobListener with the injected
        // tracer.
        schedulerFactory.setGlobalJobListeners(new JobListener[]{new TracingJobListener(tracer)});
        // Auto-startup is off, so the scheduler is created but stays idle until something starts
        // it explicitly.
        schedulerFactory.setAutoStartup(false);
        return schedulerFactory;
    }

    /**
     * Same setup as the bulk factory, but it uses the incremental config qualifier and the
     * incremental instance name so the two schedulers do not collide.
     */
    @Bean
    public SchedulerFactoryBean incrementalSyncSchedulerFactoryBean(@Qualifier("incrementalSyncSchedulerConfig") SchedulerConfigurationApi incrementalSyncSchedulerConfig,
                                                                    DataSourceConfig dataSourceConfig,
                                                                    SpringBeanJobFactory springBeanJobFactory,
                                                                    SafeTracer tracer) {
        SchedulerFactoryBean schedulerFactory = new SchedulerFactoryBean();
        schedulerFactory.setJobFactory(springBeanJobFactory);
        schedulerFactory.setQuartzProperties(SchedulerProperties.getDefaultProperties(incrementalSyncSchedulerConfig,
                dataSourceConfig, RECORD_INCREMENTAL_SYNC_SCHEDULER_INSTANCE_NAME));
        schedulerFactory.setGlobalJobListeners(new JobListener[]{new TracingJobListener(tracer)});
        schedulerFactory.setAutoStartup(false);
        return schedulerFactory;
    }

    /**
     * Reaper scheduler with its own config and instance name; only
     * recordReplicaBackgroundJobScheduler consumes it.
     */
    @Bean
    public SchedulerFactoryBean reaperSchedulerFactoryBean(@Qualifier("reaperSchedulerConfig") SchedulerConfigurationApi reaperSchedulerConfig,
                                                           DataSourceConfig dataSourceConfig,
                                                           SpringBeanJobFactory springBeanJobFactory,
                                                           SafeTracer tracer) {
        SchedulerFactoryBean reaperSchedulerFactory = new SchedulerFactoryBean();
        reaperSchedulerFactory.setJobFactory(springBeanJobFactory);
        reaperSchedulerFactory.setQuartzProperties(SchedulerProperties.getDefaultProperties(reaperSchedulerConfig,
                dataSourceConfig, RECORD_REAPER_SCHEDULER_INSTANCE_NAME));
        reaperSchedulerFactory.setGlobalJobListeners(new JobListener[]{new TracingJobListener(tracer)});
        reaperSchedulerFactory.setAutoStartup(false);
        return reaperSchedulerFactory;
    }

    @Bean
    public CronDataCompiler cronDataCompiler() {
        return new CronDataCompiler();
    }

    @Bean
    public DailyJsonToCronDataMapper dailyJsonToCronDataMapper() {
        return new DailyJsonToCronDataMapper();
    }

    /**
     * The constructor takes the mapper first and the compiler second, the reverse of the parameter
     * order of this method.
     */
    @Bean
    public ScheduleToCronCompiler scheduleToCronCompiler(CronDataCompiler cronDataCompiler,
                                                         DailyJsonToCronDataMapper dailyJsonToCronDataMapper) {
        return new ScheduleToCronCompiler(dailyJsonToCronDataMapper, cronDataCompiler);
    }

    /**
     * The qualifiers pin the exact factory beans, because three SchedulerFactoryBean beans exist
     * and a primary one may also be present.
     */
    @Bean
    public ScheduleManager scheduleManager(@Qualifier("schedulerFactoryBean") SchedulerFactoryBean bulkSyncSchedulerFactoryBean,
                                           @Qualifier("incrementalSyncSchedulerFactoryBean") SchedulerFactoryBean incrementalSyncSchedulerFactoryBean,
                                           TimezoneLookup timezoneLookup,
                                           SpringSecurityContext springSecurityContext,
                                           ScheduleToCronCompiler scheduleToCronCompiler,
                                           FeatureToggleClient featureToggleClient) {
        return new ScheduleManagerImpl(bulkSyncSchedulerFactoryBean, incrementalSyncSchedulerFactoryBean, timezoneLookup, springSecurityContext,
                scheduleToCronCompiler, featureToggleClient);
    }

    /**
     * The observer only forwards to the schedule manager, so it must be created after
     * scheduleManager, which Spring ensures through the parameter.
     */
    @Bean
    public RecordTypeSyncScheduleUpdatingObserver recordTypeChangeScheduleUpdater(ScheduleManager scheduleManager) {
        return new RecordTypeSyncScheduleUpdatingObserver(scheduleManager);
    }

    /**
     * Spring collects every RecordSyncObserver bean into the list; an empty list is injected if
     * there are none.
     */
    @Bean
    public BulkLoadEnqueuerService bulkLoadEnqueuerService(ReplicaSyncPoller replicaSyncPoller,
                                                           ScheduleManager scheduleManager,
                                                           SyncConfig syncConfig,
                                                           RecordAdsExceptionTranslator recordAdsExceptionTranslator,
                                                           List<RecordSyncObserver> recordSyncObservers) {
        return new BulkLoadEnqueuerServiceImpl(replicaSyncPoller, scheduleManager, syncConfig, recordAdsExceptionTranslator, recordSyncObservers);
    }

    /**
     * The poller reads load events through the read service under the security context it is
     * given.
     */
    @Bean
    public ReplicaSyncPoller replicaSyncPoller(ReplicaLoadEventReadService replicaLoadEventReadService,
                                               SpringSecurityContext springSecurityContext) {
        return new ReplicaSyncPollerImpl(replicaLoadEventReadService, springSecurityContext);
    }

    @Bean
    public RecordReplicaBackgroundJobScheduler recordReplicaBackgroundJobScheduler(@Qualifier("reaperSchedulerFactoryBean")
                                                                                                       SchedulerFactoryBean reaperSchedulerFactory) {
        return new RecordReplicaBackgroundJobScheduler(reaperSchedulerFactory);
    }

    /**
     * The retry utility goes through the same schedule manager as the enqueuer and uses the shared
     * exception translator for errors.
     */
    @Bean
    public RecordDataSyncRetryUtility recordDataSyncRetryUtility(ScheduleManager scheduleManager,
                                                                       RecordDataSyncRetryConfiguration recordDataSyncRetryConfiguration,
                                                                       RecordAdsExceptionTranslator recordAdsExceptionTranslator) {
        return new RecordDataSyncRetryUtilityImpl(scheduleManager, recordDataSyncRetryConfiguration, recordAdsExceptionTranslator);
    }
}
