package com.torneno.record;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.appian.data.client.DataClientSingletonSupplier;
import com.google.common.collect.ImmutableMap;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.record.query.RecordRelationshipQueryInfoMerger;
import com.torneno.record.query.fn.MergeQueryInfosForRecordType;
import com.torneno.record.queryperformancemonitor.fn.GetQueryDetailsFunction;
import com.torneno.record.queryperformancemonitor.querysyntax.QueryRecordByIdentifierSyntaxBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.QueryRecordTypeSyntaxBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.QuerySyntaxBuilderFactory;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.AggregationFieldsExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.FieldsExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.GroupingExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.MeasureExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.PagingInfoExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.RelatedRecordDataExpressionBuilder;
import com.torneno.record.queryperformancemonitor.service.QueryParametersValueConverter;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsService;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsServiceImpl;
import com.torneno.record.queryperformancemonitor.service.RecordQueryMonitoringReadService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.tracing.SafeTracer;
import com.torneno.core.data.recordmap.RecordMapFactory;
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

  /** Builds record maps for the custom field evaluators and the record event generator. */
  @Bean
  public RecordMapFactory recordMapFactory() {
    return new RecordMapFactory();
  }

  /** sys!mergeQueryInfosForRecordType, over the merger of RecordQuerySpringConfig. */
  @Bean
  public FunctionSupplier mergeQueryInfosFunctionSupplier(RecordRelationshipQueryInfoMerger merger) {
    return new FunctionSupplier(ImmutableMap.of(MergeQueryInfosForRecordType.FN_ID, new MergeQueryInfosForRecordType(merger)));
  }

  @Bean
  public MeasureExpressionBuilder measureExpressionBuilder(RecordLiteralObjectReferenceExpressionCreator creator,
      QuerySyntaxRecordTypeService querySyntaxRecordTypeService, MergedQueryFilterResultBuilder mergedQueryFilterResultBuilder) {
    return new MeasureExpressionBuilder(creator, querySyntaxRecordTypeService, mergedQueryFilterResultBuilder);
  }

  @Bean
  public QueryRecordTypeSyntaxBuilder queryRecordTypeSyntaxBuilder(FieldsExpressionBuilder fieldsExpressionBuilder,
      GroupingExpressionBuilder groupingExpressionBuilder, MeasureExpressionBuilder measureExpressionBuilder,
      RelatedRecordDataExpressionBuilder relatedRecordDataExpressionBuilder,
      MergedQueryFilterResultBuilder mergedQueryFilterResultBuilder, PagingInfoExpressionBuilder pagingInfoExpressionBuilder) {
    return new QueryRecordTypeSyntaxBuilder(fieldsExpressionBuilder,
        new AggregationFieldsExpressionBuilder(groupingExpressionBuilder, measureExpressionBuilder),
        relatedRecordDataExpressionBuilder, mergedQueryFilterResultBuilder, pagingInfoExpressionBuilder);
  }

  @Bean
  public RecordQueryDetailsService recordQueryDetailsService(RecordQueryMonitoringReadService readService,
      SafeTracer tracer, ServiceContextProvider serviceContextProvider,
      QueryParametersValueConverter queryParametersValueConverter,
      QueryRecordTypeSyntaxBuilder queryRecordTypeSyntaxBuilder,
      QueryRecordByIdentifierSyntaxBuilder queryRecordByIdentifierSyntaxBuilder,
      QuerySyntaxRecordTypeService querySyntaxRecordTypeService) {
    return new RecordQueryDetailsServiceImpl(readService, tracer, serviceContextProvider, queryParametersValueConverter,
        new QuerySyntaxBuilderFactory(queryRecordTypeSyntaxBuilder, queryRecordByIdentifierSyntaxBuilder),
        querySyntaxRecordTypeService);
  }

  /** sys!getQueryDetails: one stored query of the monitor as expression text. */
  @Bean
  public FunctionSupplier queryDetailsFunctionSupplier(RecordQueryDetailsService recordQueryDetailsService) {
    return new FunctionSupplier(ImmutableMap.of(GetQueryDetailsFunction.FN_ID, new GetQueryDetailsFunction(recordQueryDetailsService)));
  }
}
