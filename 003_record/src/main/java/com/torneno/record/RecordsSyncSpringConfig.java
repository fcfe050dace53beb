/*
 * Wires the helpers, services and validators that record synchronization uses. The four helper
 * beans each get the data client from DataClientSingletonSupplier, and three of them also get
 * SyncConfig. The validity helper feeds RecordTypeSyncValidityChecker, and the row-count query
 * from RecordCountsSpringConfig feeds IncrementalSyncLimitValidator. Every
 * IncrementalSyncValidator bean in the context is then gathered into one
 * SxbrIncrementalSyncValidationChain. The lifecycle helper also needs the record-level security
 * service, which is injected lazily.
 */
package com.torneno.record;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.data.recordloaders.SyncedRecordTypeLifecycleHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncLockHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncLockHelperImpl;
import com.torneno.record.data.recordloaders.ads.AdsSyncedDataValidityHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncedPrimaryKeysHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncedRecordTypeLifecycleHelper;
import com.torneno.record.persistence.RecordTypeSyncStatsDao;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityService;
import com.torneno.record.service.RecordTypeSyncStatsServiceImpl;
import com.torneno.record.service.ScheduleManager;
import com.torneno.record.service.SyncStatsService;
import com.torneno.record.service.SyncedRecordsRowCountQuery;
import com.torneno.record.service.quartz.scheduling.SyncQuartzJobService;
import com.torneno.record.service.quartz.scheduling.SyncQuartzJobServiceImpl;
import com.torneno.record.service.validation.IncrementalSyncLimitValidator;
import com.torneno.record.service.validation.IncrementalSyncValidationChain;
import com.torneno.record.service.validation.IncrementalSyncValidator;
import com.torneno.record.service.validation.LastModifiedDateTimeFieldValidator;
import com.torneno.record.service.validation.RecordTypeSyncValidityChecker;
import com.torneno.record.service.validation.SxbrIncrementalSyncValidationChain;
import com.torneno.record.sources.schema.SyncConfig;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * just some beans needed for synchronization
 */
@Configuration
public class RecordsSyncSpringConfig {

    @Autowired @Lazy RecordLevelSecurityService recordLevelSecurityService;

    @Bean
    public SyncedDataValidityHelper syncedDataValidationHelper(DataClientSingletonSupplier dataClientSingletonSupplier, SyncConfig syncConfig) {
        // The data client is fetched from the supplier when this bean is created, and that client
        // instance is what the helper receives.
        return new AdsSyncedDataValidityHelper(dataClientSingletonSupplier.get(), syncConfig);
    }

    @Bean
    public SyncedRecordTypeLifecycleHelper syncedRecordTypeLifecycleHelper(DataClientSingletonSupplier dataClientSingletonSupplier, SyncConfig syncConfig,
            FeatureToggleClient featureToggleClient){
        // Unlike the other helper beans, this one takes a dependency from a field rather than a
        // method parameter: the lazily injected recordLevelSecurityService. It is also the only
        // helper given the feature toggle client.
        return new AdsSyncedRecordTypeLifecycleHelper(dataClientSingletonSupplier.get(), syncConfig, recordLevelSecurityService, featureToggleClient);
    }

    @Bean
    public AdsSyncLockHelper adsSyncLockHelper(DataClientSingletonSupplier dataClientSingletonSupplier) {
        return new AdsSyncLockHelperImpl(dataClientSingletonSupplier.get());
    }

    @Bean
    public AdsSyncedPrimaryKeysHelper syncedPrimaryKeysHelper(DataClientSingletonSupplier dataClientSingletonSupplier, SyncConfig syncConfig) {
        return new AdsSyncedPrimaryKeysHelper(dataClientSingletonSupplier.get(), syncConfig);
    }

    @Bean
    public SyncStatsService syncStatsService(RecordTypeSyncStatsDao recordTypeSyncStatsDao) {
        return new RecordTypeSyncStatsServiceImpl(recordTypeSyncStatsDao);
    }

    @Bean
    public SyncQuartzJobService syncQuartzJobService(ScheduleManager scheduleManager,
                                                     FeatureToggleClient featureToggleClient) {
        return new SyncQuartzJobServiceImpl(scheduleManager, featureToggleClient);
    }

    /**
     * Each of the three validator methods declares IncrementalSyncValidator as its return type.
     * All of them, along with any other bean of that type in the context, end up in the list
     * passed to incrementalSyncValidationChain.
     */
    @Bean
    public IncrementalSyncValidator lastModifiedDateTimeFieldValidator(){
        return new LastModifiedDateTimeFieldValidator();
    }

    @Bean
    public IncrementalSyncValidator recordTypeValidityValidator(SyncedDataValidityHelper syncedDataValidityHelper){
        // Receives a SyncedDataValidityHelper bean, such as the one built by
        // syncedDataValidationHelper above, so this validator cannot be created before that
        // helper.
        return new RecordTypeSyncValidityChecker(syncedDataValidityHelper);
    }

    @Bean
    public IncrementalSyncValidator incrementalSyncLimitValidator(SyncedRecordsRowCountQuery syncedRecordsRowCountQuery, SyncConfig syncConfig){
        // The row-count query comes from replicaCountsQueryExecutor in RecordCountsSpringConfig.
        // SyncConfig is passed too, and it exposes getMaxNumberOfRecordsPerIncrementalSync.
        return new IncrementalSyncLimitValidator(syncedRecordsRowCountQuery,syncConfig);
    }

    /**
     * Spring fills allValidators with the IncrementalSyncValidator beans it finds. The chain
     * therefore depends on all of them, and declaring another bean of that type adds it here with
     * no change to this method.
     */
    @Bean
    public IncrementalSyncValidationChain incrementalSyncValidationChain(List<IncrementalSyncValidator> allValidators){
        // All incremental sync validators make up the chain.
        return new SxbrIncrementalSyncValidationChain(allValidators);
    }
}
