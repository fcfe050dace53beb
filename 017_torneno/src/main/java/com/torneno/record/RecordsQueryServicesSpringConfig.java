/*
 * Declares the beans that record queries depend on. These include feature toggle readers and
 * toggle definitions, filter and related-record services, record-level and field security, the
 * query performance monitor's syntax builders and details service, two expression function
 * suppliers, source icon and name providers, and the query-time custom field conversion chain. The
 * record type lookup, the relationship service factory, the resolver factory and the toggle client
 * come from other configurations as parameters. literalRecordFieldResolver also installs static
 * resolvers on LiteralObjectReference and RecordMap. queryRecordConversionServices and the
 * converter depend on each other through a lazy proxy.
 */
package com.torneno.record;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

import com.appian.data.client.DataClientSingletonSupplier;
import com.google.common.collect.ImmutableMap;
import com.torneno.common.query.LogicalExpressionToBeanConverter;
import com.torneno.common.query.QueryValueCdtToBeanConverter;
import com.torneno.core.cache.PortableAppianCacheFactory;
import com.torneno.core.cache.PortableAppianCacheFactoryImpl;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.recordmap.RecordMapFactory;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.core.expr.portable.content.PortableContentVersionServiceImpl;
import com.torneno.core.expr.portable.environment.FeatureTogglesProvider;
import com.torneno.core.expr.portable.environment.FeatureTogglesProviderImpl;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.services.CoreAccessDesignStandIn;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.rdbms.datasource.DataSourceConnectionInfoProviderImpl;
import com.torneno.record.configuration.RecordsFeatureToggle;
import com.torneno.record.configuration.RecordsFeatureToggleImpl;
import com.torneno.record.customfields.AdsRelatedPropertyBuilderImpl;
import com.torneno.record.customfields.QueryTimeCustomFieldToQueryConverterFactory;
import com.torneno.record.customfields.QueryTimeCustomFieldToQueryConverterFactoryImpl;
import com.torneno.record.customfields.RecordRelationshipJoinFieldsValidator;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.query.QueryAggregationFilterFieldConverter;
import com.torneno.record.query.RecordRelationshipQueryInfoMerger;
import com.torneno.record.query.fn.MergeQueryInfosForRecordType;
import com.torneno.record.query.monitoring.QueryRecordTypeAggregateDataCollector;
import com.torneno.record.query.selection.QuerySelectionNodeFactory;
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
import com.torneno.record.queryperformancemonitor.service.MergedQueryFilterResultBuilder;
import com.torneno.record.queryperformancemonitor.service.MergedQueryFilterResultBuilderImpl;
import com.torneno.record.queryperformancemonitor.service.QueryParametersValueConverter;
import com.torneno.record.queryperformancemonitor.service.QuerySyntaxRecordTypeService;
import com.torneno.record.queryperformancemonitor.service.QuerySyntaxRecordTypeServiceImpl;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsService;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsServiceImpl;
import com.torneno.record.queryperformancemonitor.service.RecordQueryMonitoringReadService;
import com.torneno.record.queryrecordconversion.QueryCDTToQueryRecordExprTreeConverter;
import com.torneno.record.queryrecordconversion.QueryRecordConversionServices;
import com.torneno.record.queryrecordconversion.QueryRecordExprTreeClassLists;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactoryImpl;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityService;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityServiceImpl;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.RecordLevelSecurityComparatorImpl;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.icons.AppianDefaultDatabaseSourceIcon;
import com.torneno.record.sources.icons.ConnectedSystemDatabaseIconProvider;
import com.torneno.record.sources.icons.ConnectedSystemIconProvider;
import com.torneno.record.sources.icons.ConnectedSystemIconService;
import com.torneno.record.sources.icons.ProcessHqSourceIconCache;
import com.torneno.record.sources.icons.ProcessHqSourceIconCacheListener;
import com.torneno.record.sources.icons.RecordDatabaseSourceIconProvider;
import com.torneno.record.sources.icons.RecordSourceIconProviderProvider;
import com.torneno.record.sources.icons.RecordSourceIconProviderProviderImpl;
import com.torneno.record.sources.icons.RecordSourceNameProvider;
import com.torneno.record.sources.icons.RecordSourceNameProviderImpl;
import com.torneno.record.sources.icons.StaticRecordSourceIconProvider;
import com.torneno.record.sources.icons.TransformationSourceIconProvider;
import com.torneno.record.sources.systemconnector.SourceTableUrnGeneratorImpl;
import com.torneno.record.sources.systemconnector.SourceTableUrnParserImpl;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityComparator;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.tracing.SafeTracer;

/**
 * The query-side services: criteria to data service filters, default filters, related fields and
 * query validation; record-level and field security; the query performance monitor's switches,
 * filter display and query details; the feature toggles the records code reads; the content and
 * design lookups; query-time custom field conversion and selection trees; the expression functions
 * sys!mergeQueryInfosForRecordType and sys!getQueryDetails; the record field resolver of literal
 * references; query performance logging; record source icons, names and URNs.
 */
@Configuration
public class RecordsQueryServicesSpringConfig {

  @Bean
  public FeatureToggleDefinition handleConcurrentLoadAndRyowFeatureToggle() {
    // Each FeatureToggleDefinition bean declares one toggle by its id, built here with true. The
    // three reader beans below all read toggles through the same FeatureToggleClient.
    return new FeatureToggleDefinition(RecordsFeatureToggleImpl.HANDLE_CONCURRENT_LOAD_AND_RYOW_FT, true);
  }

  @Bean
  public FeatureToggleDefinition batchingUpdatesForReplicaFeatureToggle() {
    // Declares the toggle named by BATCHING_UPDATES_FOR_REPLICA_FT, built with true like the one
    // above.
    return new FeatureToggleDefinition(FeatureTogglesProviderImpl.BATCHING_UPDATES_FOR_REPLICA_FT, true);
  }

  @Bean
  public RecordsFeatureToggle recordsFeatureToggle(FeatureToggleClient featureToggleClient) {
    // Three separate reader objects wrap the same toggle client, one for each interface that
    // consumers inject.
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
    // Because this bean is declared here, the ObjectProvider in RecordTypeDefinitionsSpringConfig
    // finds it and does not build its own.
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
    // Takes the shared script engine from RecordsHostSpringConfig.
    return new DefaultFilterServiceImpl(appianScriptEngine);
  }

  @Bean
  public AdsRelatedRecordService adsRelatedRecordService() {
    return new AdsRelatedRecordServiceImpl();
  }

  @Bean
  public AdsFilterService adsFilterService(DefaultFilterService defaultFilterService,
      AdsRelatedRecordService adsRelatedRecordService, RelationshipServiceFactory relationshipServiceFactory) {
    // The filter service gets a relationship service obtained with getWithDefaultFilters, passing
    // the default filter service declared above. Contrast this with queryRecordConversionServices
    // and querySelectionNodeFactory, which take the plain get() result.
    return new AdsFilterServiceImpl(defaultFilterService, adsRelatedRecordService,
        relationshipServiceFactory.getWithDefaultFilters(defaultFilterService));
  }

  @Bean
  public RecordQueryValidationService recordQueryValidationService() {
    return new RecordQueryValidationServiceImpl();
  }

  @Bean
  public QuerySyntaxRecordTypeService querySyntaxRecordTypeService(ReplicatedRecordTypeLookup recordTypeLookup) {
    // Reads record types through the shared lookup of RecordTypeDefinitionsSpringConfig.
    return new QuerySyntaxRecordTypeServiceImpl(recordTypeLookup);
  }

  @Bean
  public MergedQueryFilterResultBuilder mergedQueryFilterResultBuilder(
      RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator) {
    // The expression creator is declared in another configuration; the same instance also feeds
    // measureExpressionBuilder.
    return new MergedQueryFilterResultBuilderImpl(recordLiteralObjectReferenceExpressionCreator);
  }

  @Bean
  public RecordLevelSecurityService recordLevelSecurityService(DataClientSingletonSupplier dataClientSingletonSupplier,
      AppianScriptEngine appianScriptEngine, AdsFilterService adsFilterService,
      SupportsReplicatedRecordTypeResolverFactory resolverFactory) {
    // Depends on adsFilterService, so Spring creates it after that service and the relationship
    // service factory it needs.
    return new RecordLevelSecurityServiceImpl(dataClientSingletonSupplier, appianScriptEngine, adsFilterService,
        resolverFactory);
  }

  @Bean
  public RecordLevelSecurityComparator recordLevelSecurityComparator() {
    return new RecordLevelSecurityComparatorImpl();
  }

  @Bean
  public FieldSecurityServiceFactory fieldSecurityServiceFactory(ReplicatedRecordTypeLookup recordTypeLookup,
      AppianScriptEngine appianScriptEngine) {
    // Field security also reads record types through the shared lookup and evaluates with the
    // shared script engine.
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
    // The function is registered under its FN_ID. Two FunctionSupplier beans are declared in this
    // class, so injecting a single FunctionSupplier by type would be ambiguous; they differ only
    // by bean name.
    return new FunctionSupplier(ImmutableMap.of(MergeQueryInfosForRecordType.FN_ID, new MergeQueryInfosForRecordType(merger)));
  }

  @Bean
  public MeasureExpressionBuilder measureExpressionBuilder(RecordLiteralObjectReferenceExpressionCreator creator,
      QuerySyntaxRecordTypeService querySyntaxRecordTypeService, MergedQueryFilterResultBuilder mergedQueryFilterResultBuilder) {
    // Uses the same creator and merged filter builder instances that
    // mergedQueryFilterResultBuilder and the details chain use.
    return new MeasureExpressionBuilder(creator, querySyntaxRecordTypeService, mergedQueryFilterResultBuilder);
  }

  @Bean
  public QueryRecordTypeSyntaxBuilder queryRecordTypeSyntaxBuilder(FieldsExpressionBuilder fieldsExpressionBuilder,
      GroupingExpressionBuilder groupingExpressionBuilder, MeasureExpressionBuilder measureExpressionBuilder,
      RelatedRecordDataExpressionBuilder relatedRecordDataExpressionBuilder,
      MergedQueryFilterResultBuilder mergedQueryFilterResultBuilder, PagingInfoExpressionBuilder pagingInfoExpressionBuilder) {
    // AggregationFieldsExpressionBuilder is built inline from the grouping and measure builders,
    // so it is not a bean and no other bean shares it.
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
    // QuerySyntaxBuilderFactory is built inline around both syntax builders and is not registered
    // as a bean. The other collaborators come from other configurations or from this class.
    return new RecordQueryDetailsServiceImpl(readService, tracer, serviceContextProvider, queryParametersValueConverter,
        new QuerySyntaxBuilderFactory(queryRecordTypeSyntaxBuilder, queryRecordByIdentifierSyntaxBuilder),
        querySyntaxRecordTypeService);
  }

  /** sys!getQueryDetails: one stored query of the monitor as expression text. */
  @Bean
  public FunctionSupplier queryDetailsFunctionSupplier(RecordQueryDetailsService recordQueryDetailsService) {
    // sys!getQueryDetails reaches the stored queries through recordQueryDetailsService, and from
    // there the syntax builders above.
    return new FunctionSupplier(ImmutableMap.of(GetQueryDetailsFunction.FN_ID, new GetQueryDetailsFunction(recordQueryDetailsService)));
  }

  /**
   * Looks up the record fields that #"urn:...:record-field:v1:type/field" references name, so that
   * discovery and evaluation know their type and whether they exist. A path through relationships
   * stays unresolved. Also sets how a record map finds the record id field of its record type.
   */
  @Bean
  public BiFunction<String, String, RecordFieldData> literalRecordFieldResolver(ReplicatedRecordTypeLookup lookup,
      SpringSecurityContext securityContext) {
    // Called with a record type uuid and the field part of a literal reference. A lookup that
    // finds nothing or fails yields the same error data as an unknown field, instead of an
    // exception.
    BiFunction<String, String, RecordFieldData> resolver = (recordTypeUuid, queryInfo) -> {
      Optional<ReadOnlyRecordSourceField> field = Optional.empty();
      // A slash marks a path through relationships, which is never looked up. For example ("t1",
      // "f1") looks up field f1 of type t1, while ("t1", "rel/f1") goes straight to the error
      // data.
      if (queryInfo.indexOf('/') < 0) {
        try {
          // The lookup runs inside securityContext.runAsAdmin. Any RuntimeException from it leaves
          // field empty.
          field = securityContext.runAsAdmin(() -> lookup.getByUuid_readOnly(recordTypeUuid)
              .getReadOnlyRecordFieldByUuid(queryInfo));
        } catch (RuntimeException e) {
          field = Optional.empty();
        }
      }
      // A known field gives data with its type, subtype and calculation type and no error. An
      // unknown one gives null type data, a message naming the field and the record type, and
      // InvalidRecordFieldMetadata.
      return field.map(f -> new RecordFieldData(recordTypeUuid, queryInfo, Type.getType(f.getType()), f.getSubType(),
          f.getFieldCalculationType(), null, false, null, null))
          .orElseGet(() -> new RecordFieldData(recordTypeUuid, queryInfo, null, null, null, null, false,
              "Record field " + queryInfo + " of record type " + recordTypeUuid + " is not known",
              new RecordFieldData.InvalidRecordFieldMetadata(recordTypeUuid)));
    };
    // Both setters are static, so creating this bean installs the resolvers for every
    // LiteralObjectReference and RecordMap in the JVM. A second context would replace them.
    LiteralObjectReference.setRecordFieldResolver(resolver);
    // Returns the uuid of the record type's record id source field, or null when the lookup
    // throws.
    RecordMap.setIdentifierFieldResolver(recordTypeUuid -> {
      try {
        return securityContext.runAsAdmin(() -> lookup.getByUuid_readOnly(recordTypeUuid).getRecordIdSourceField().getUuid());
      } catch (RuntimeException e) {
        return null;
      }
    });
    return resolver;
  }

  @Bean
  public SourceTableUrnGenerator sourceTableUrnGenerator() {
    return new SourceTableUrnGeneratorImpl();
  }

  @Bean
  public PortableAppianCacheFactory portableAppianCacheFactory() {
    return new PortableAppianCacheFactoryImpl();
  }

  @Bean
  public ProcessHqSourceIconCache processHqSourceIconCache(PortableAppianCacheFactory cacheFactory,
      FeatureToggleClient featureToggleClient) {
    // The icon cache is built from the cache factory and also receives the toggle client.
    return new ProcessHqSourceIconCache(cacheFactory, featureToggleClient);
  }

  /** Empties the icon cache when record types change (a RecordTypeDefinitionEventObserver). */
  @Bean
  public ProcessHqSourceIconCacheListener processHqSourceIconCacheListener(ProcessHqSourceIconCache cache) {
    return new ProcessHqSourceIconCacheListener(cache);
  }

  /** Source URNs are parsed by the SourceTableUrnParser bean, or by a parser of its own when no config declares one. */
  @Bean
  public RecordSourceNameProvider recordSourceNameProvider(ObjectProvider<SourceTableUrnParser> parser,
      ServiceContextProvider serviceContextProvider, ConnectedSystemIconService connectedSystemIconService) {
    // recordSourceIconProviderProvider builds a second fallback parser of its own, so when no
    // parser bean exists the two providers hold different parser instances.
    return new RecordSourceNameProviderImpl(parser.getIfAvailable(SourceTableUrnParserImpl::new), serviceContextProvider,
        connectedSystemIconService);
  }

  /**
   * Connected-system sources, RDBMS tables of connected-system databases (with the platform
   * database icon), tables of the program's data sources, then expression sources.
   */
  @Bean
  public RecordSourceIconProviderProvider recordSourceIconProviderProvider(ConnectedSystemIconProvider connectedSystemIconProvider,
      ConnectedSystemIconService connectedSystemIconService, ObjectProvider<SourceTableUrnParser> parser,
      RecordSourceNameProvider recordSourceNameProvider, ProcessHqSourceIconCache cache) {
    // Only connectedSystemIconProvider is a bean; the other three providers are built here. The
    // connected-system database provider gets a static icon provider over the default database
    // icon. The cache is the same bean that processHqSourceIconCacheListener empties.
    return new RecordSourceIconProviderProviderImpl(List.of(connectedSystemIconProvider,
        new ConnectedSystemDatabaseIconProvider(connectedSystemIconService,
            new StaticRecordSourceIconProvider(new AppianDefaultDatabaseSourceIcon()), parser.getIfAvailable(SourceTableUrnParserImpl::new)),
        new RecordDatabaseSourceIconProvider(new DataSourceConnectionInfoProviderImpl()), new TransformationSourceIconProvider()),
        recordSourceNameProvider, cache);
  }

  /** Aggregates the query-record-type evaluations that QueryRecordTypePerformanceLoggingService records. */
  @Bean
  public QueryRecordTypeAggregateDataCollector queryRecordTypeAggregateDataCollector() {
    return new QueryRecordTypeAggregateDataCollector();
  }

  /**
   * The services that the query-time custom field conversions use. The converter is reached through
   * a lazy proxy: it is built from the class lists, which are built from these services.
   */
  @Bean
  public QueryRecordConversionServices queryRecordConversionServices(AdsRelatedRecordService adsRelatedRecordService,
      FieldSecurityServiceFactory fieldSecurityServiceFactory, RelationshipServiceFactory relationshipServiceFactory,
      QueryAggregationFilterFieldConverter queryAggregationFilterFieldConverter, ServiceContextProvider serviceContextProvider,
      @Lazy QueryCDTToQueryRecordExprTreeConverter queryCDTToQueryRecordExprTreeConverter, AdsFilterService adsFilterService,
      SupportsReplicatedRecordTypeResolverFactory resolverFactory) {
    // Spring injects a lazy proxy for the converter, because the real converter needs these
    // services first; without @Lazy the two beans would form a circular reference. The proxy
    // resolves the converter on its first call, so nothing may call it while these services are
    // still being built. relationshipServiceFactory.get() and resolverFactory.get() are taken
    // once, here.
    return new QueryRecordConversionServices(adsRelatedRecordService, fieldSecurityServiceFactory,
        relationshipServiceFactory.get(), queryAggregationFilterFieldConverter,
        new QueryValueCdtToBeanConverter(new LogicalExpressionToBeanConverter()), serviceContextProvider,
        queryCDTToQueryRecordExprTreeConverter,
        new AdsRelatedPropertyBuilderImpl(adsFilterService, resolverFactory.get(), new RecordRelationshipJoinFieldsValidator()));
  }

  @Bean
  public QueryCDTToQueryRecordExprTreeConverter queryCDTToQueryRecordExprTreeConverter(QueryRecordConversionServices services) {
    // The class lists are built from the services above, which closes the cycle that the lazy
    // proxy breaks.
    return new QueryCDTToQueryRecordExprTreeConverter(new QueryRecordExprTreeClassLists(services));
  }

  @Bean
  public QueryTimeCustomFieldToQueryConverterFactory queryTimeCustomFieldToQueryConverterFactory(
      ServiceContextProvider serviceContextProvider, QueryCDTToQueryRecordExprTreeConverter converter) {
    // Receives the real converter bean, the same one that the proxy in
    // queryRecordConversionServices resolves to.
    return new QueryTimeCustomFieldToQueryConverterFactoryImpl(serviceContextProvider, converter);
  }

  /** Builds the selection trees of record queries: fields, related data and query-time custom fields. */
  @Bean
  public QuerySelectionNodeFactory querySelectionNodeFactory(AdsFilterService adsFilterService,
      RelationshipServiceFactory relationshipServiceFactory,
      QueryTimeCustomFieldToQueryConverterFactory queryTimeCustomFieldToQueryConverterFactory,
      FeatureToggleClient featureToggleClient) {
    // Takes the plain relationship service from get(), not the default-filter variant that
    // adsFilterService was given.
    return new QuerySelectionNodeFactory(adsFilterService, relationshipServiceFactory.get(),
        queryTimeCustomFieldToQueryConverterFactory, featureToggleClient);
  }
}
