package com.torneno.record;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.core.expr.portable.content.PortableContentVersionServiceImpl;
import com.torneno.core.expr.portable.environment.FeatureTogglesProvider;
import com.torneno.core.expr.portable.environment.FeatureTogglesProviderImpl;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.core.services.CoreAccessDesignStandIn;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.record.configuration.RecordsFeatureToggle;
import com.torneno.record.configuration.RecordsFeatureToggleImpl;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.query.service.AdsFilterServiceImpl;
import com.torneno.record.query.service.AdsRelatedRecordService;
import com.torneno.record.query.service.AdsRelatedRecordServiceImpl;
import com.torneno.record.query.service.DefaultFilterService;
import com.torneno.record.query.service.DefaultFilterServiceImpl;
import com.torneno.record.query.service.RecordQueryValidationService;
import com.torneno.record.query.service.RecordQueryValidationServiceImpl;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfiguration;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfigurationImpl;
import com.torneno.record.queryperformancemonitor.service.MergedQueryFilterResultBuilder;
import com.torneno.record.queryperformancemonitor.service.MergedQueryFilterResultBuilderImpl;
import com.torneno.record.queryperformancemonitor.service.QuerySyntaxRecordTypeService;
import com.torneno.record.queryperformancemonitor.service.QuerySyntaxRecordTypeServiceImpl;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactoryImpl;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityServiceImpl;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.suiteapi.content.ContentService;

/**
 * The query-side services: criteria to data service filters, default filters, related fields and
 * query validation; record-level and field security; the query performance monitor's switches and
 * filter display; the feature toggles the records code reads; and the content and design lookups.
 */
@Configuration
public class RecordsQueryServicesSpringConfig {

  @Bean
  public FeatureToggleDefinition handleConcurrentLoadAndRyowFeatureToggle() {
    return new FeatureToggleDefinition(RecordsFeatureToggleImpl.HANDLE_CONCURRENT_LOAD_AND_RYOW_FT, true);
  }

  @Bean
  public FeatureToggleDefinition batchingUpdatesForReplicaFeatureToggle() {
    return new FeatureToggleDefinition(FeatureTogglesProviderImpl.BATCHING_UPDATES_FOR_REPLICA_FT, true);
  }

  @Bean
  public RecordsFeatureToggle recordsFeatureToggle(FeatureToggleClient featureToggleClient) {
    return new RecordsFeatureToggleImpl(featureToggleClient);
  }

  @Bean
  public FeatureTogglesProvider featureTogglesProvider(FeatureToggleClient featureToggleClient) {
    return new FeatureTogglesProviderImpl(featureToggleClient);
  }

  @Bean
  public QueryPerformanceMonitorToggleConfiguration queryPerformanceMonitorToggleConfiguration(
      FeatureToggleClient featureToggleClient) {
    return new QueryPerformanceMonitorToggleConfigurationImpl(featureToggleClient);
  }

  @Bean
  public PortableContentVersionService portableContentVersionService(ContentService contentService) {
    return new PortableContentVersionServiceImpl(contentService);
  }

  @Bean
  public PortableOpaqueUrlBuilder portableOpaqueUrlBuilder() {
    return new PortableOpaqueUrlBuilder();
  }

  /** The process model node designs (a stand-in); Services.getCoreAccessDesign looks it up. */
  @Bean
  public CoreAccessDesignStandIn coreAccessDesign() {
    return new CoreAccessDesignStandIn();
  }

  @Bean
  public DefaultFilterService defaultFilterService(AppianScriptEngine appianScriptEngine) {
    return new DefaultFilterServiceImpl(appianScriptEngine);
  }

  @Bean
  public AdsRelatedRecordService adsRelatedRecordService() {
    return new AdsRelatedRecordServiceImpl();
  }

  @Bean
  public AdsFilterService adsFilterService(DefaultFilterService defaultFilterService,
      AdsRelatedRecordService adsRelatedRecordService, RelationshipServiceFactory relationshipServiceFactory) {
    return new AdsFilterServiceImpl(defaultFilterService, adsRelatedRecordService,
        relationshipServiceFactory.getWithDefaultFilters(defaultFilterService));
  }

  @Bean
  public RecordQueryValidationService recordQueryValidationService() {
    return new RecordQueryValidationServiceImpl();
  }

  @Bean
  public QuerySyntaxRecordTypeService querySyntaxRecordTypeService(ReplicatedRecordTypeLookup recordTypeLookup) {
    return new QuerySyntaxRecordTypeServiceImpl(recordTypeLookup);
  }

  @Bean
  public MergedQueryFilterResultBuilder mergedQueryFilterResultBuilder(
      RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator) {
    return new MergedQueryFilterResultBuilderImpl(recordLiteralObjectReferenceExpressionCreator);
  }

  @Bean
  public RecordLevelSecurityService recordLevelSecurityService(DataClientSingletonSupplier dataClientSingletonSupplier,
      AppianScriptEngine appianScriptEngine, AdsFilterService adsFilterService,
      SupportsReplicatedRecordTypeResolverFactory resolverFactory) {
    return new RecordLevelSecurityServiceImpl(dataClientSingletonSupplier, appianScriptEngine, adsFilterService,
        resolverFactory);
  }

  @Bean
  public FieldSecurityServiceFactory fieldSecurityServiceFactory(ReplicatedRecordTypeLookup recordTypeLookup,
      AppianScriptEngine appianScriptEngine) {
    return new FieldSecurityServiceFactoryImpl(recordTypeLookup, appianScriptEngine);
  }
}
