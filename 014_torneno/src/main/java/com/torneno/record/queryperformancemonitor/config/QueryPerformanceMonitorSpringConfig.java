/*
 * Wires the query performance monitor into Spring: feature toggles, DTO and JSON converters, the
 * writer and its buffers, scheduled and immediate write services behind one enqueuer, cleanup, the
 * read service, a query-summaries expression function, and a set of expression builders. Captured
 * queries flow from the enqueuer to a write service, then to that service's own buffer and the
 * shared QueryMonitoringWriter, which holds the summary and details DAOs and the JSON converter.
 * Reads use the same DAOs and the same converter in the read service, which
 * GetQuerySummariesFunction calls. The DAOs, TypeService, tracer, security context and toggle
 * configuration are not defined here and are resolved from the context.
 */
package com.torneno.record.queryperformancemonitor.config;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.record.monitoring.RecordsProductMetricsAggregatedDataCollector;
import com.torneno.record.queryperformancemonitor.fn.GetQuerySummariesFunction;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQueryDetailsDao;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQuerySummaryDao;
import com.torneno.record.queryperformancemonitor.querysyntax.QueryRecordByIdentifierSyntaxBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.FieldsExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.GroupingExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.PagingInfoExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.RelatedRecordDataExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.RelatedRecordDataFilterExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.SortInfoExpressionBuilder;
import com.torneno.record.queryperformancemonitor.service.QueryMonitorCleanupService;
import com.torneno.record.queryperformancemonitor.service.QueryMonitorCleanupServiceImpl;
import com.torneno.record.queryperformancemonitor.service.QueryMonitorWriteBuffer;
import com.torneno.record.queryperformancemonitor.service.QueryMonitorWriteBufferImpl;
import com.torneno.record.queryperformancemonitor.service.QueryMonitoringEnqueuer;
import com.torneno.record.queryperformancemonitor.service.QueryMonitoringEnqueuerImpl;
import com.torneno.record.queryperformancemonitor.service.QueryMonitoringImmediateWriteService;
import com.torneno.record.queryperformancemonitor.service.QueryMonitoringScheduledWriteService;
import com.torneno.record.queryperformancemonitor.service.QueryMonitoringWriter;
import com.torneno.record.queryperformancemonitor.service.QueryMonitoringWriterImpl;
import com.torneno.record.queryperformancemonitor.service.QueryParametersValueConverter;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreatorImpl;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsJsonConverter;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsToDtoConverter;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsToDtoConverterImpl;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsValueRemover;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsValueRemoverImpl;
import com.torneno.record.queryperformancemonitor.service.RecordQueryMonitoringReadService;
import com.torneno.record.queryperformancemonitor.service.RecordQueryMonitoringReadServiceImpl;
import com.torneno.record.queryperformancemonitor.service.RecordQuerySummaryDataToValueConverter;
import com.torneno.record.queryperformancemonitor.service.RecordQuerySummaryDataToValueConverterImpl;
import com.torneno.record.queryperformancemonitor.service.RecordQuerySummaryToDtoConverter;
import com.torneno.record.queryperformancemonitor.service.RecordQuerySummaryToDtoConverterImpl;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ReadOnlyRecordTypeDefinitionService;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.spring.AppianCoreServicesSpringConfig;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;
import com.google.common.collect.ImmutableMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    AppianCoreServicesSpringConfig.class,
    TracingSpringConfig.class
})
public class QueryPerformanceMonitorSpringConfig {
  // This field is optional. When no collector bean exists it stays null, and that null is passed
  // unchanged into both write services below.
  @Autowired(required = false)
  public RecordsProductMetricsAggregatedDataCollector recordsProductMetricsAggregatedDataCollector;

  // Each toggle bean declares only a name and a boolean. Every toggle here is built with true
  // except the store-query-filter-values one.
  @Bean
  FeatureToggleDefinition queryPerformanceMonitorFeatureToggle() {
    return new FeatureToggleDefinition("ae.record-access-management.query-performance-monitor", true);
  }

  @Bean
  FeatureToggleDefinition queryPerformanceMonitorConnectedEnvironmentFeatureToggle() {
    return new FeatureToggleDefinition("ae.record-access-management.query-performance-monitor.connected-environment", true);
  }

  @Bean
  FeatureToggleDefinition queryPerformanceMonitorInDesignFeatureToggle() {
    return new FeatureToggleDefinition("ae.record-access-management.query-performance-monitor.in-design", true);
  }

  // This is the only toggle in this class constructed with false.
  @Bean
  FeatureToggleDefinition storeQueryFilterValuesFeatureToggle() {
    return new FeatureToggleDefinition("ae.record-access-management.query-performance-monitor.store-query-filter-values", false);
  }

  @Bean
  FeatureToggleDefinition queryPerformanceMonitorExportToExcelFeatureToggle() {
    return new FeatureToggleDefinition("ae.record-access-management.query-performance-monitor.export-to-excel", true);
  }

  @Bean
  public RecordQueryDetailsToDtoConverter recordQueryDetailsToDtoConverter(TypeService typeService) {
    return new RecordQueryDetailsToDtoConverterImpl(typeService);
  }

  @Bean
  public RecordQuerySummaryToDtoConverter recordQuerySummaryToDtoConverter(TypeService typeService) {
    return new RecordQuerySummaryToDtoConverterImpl(typeService);
  }

  @Bean
  public RecordQuerySummaryDataToValueConverter recordQuerySummaryDataToValueConverter(RecordQuerySummaryToDtoConverter toDtoConverter) {
    return new RecordQuerySummaryDataToValueConverterImpl(toDtoConverter);
  }

  // One converter instance is shared by the writer and the read service. A change to how it
  // serialises details therefore affects both what is stored and how it is read back.
  @Bean
  public RecordQueryDetailsJsonConverter recordQueryDetailsJsonConverter(RecordQueryDetailsValueRemover recordQueryDetailsValueRemover, QueryPerformanceMonitorToggleConfiguration toggleConfiguration, SafeTracer tracer) {
    return new RecordQueryDetailsJsonConverter(recordQueryDetailsValueRemover, toggleConfiguration, tracer);
  }

  // The value remover is injected into the JSON converter above, together with the same tracer.
  @Bean
  public RecordQueryDetailsValueRemover recordQueryDetailsValueRemover(ServiceContextProvider serviceContextProvider, SafeTracer tracer) {
    return new RecordQueryDetailsValueRemoverImpl(serviceContextProvider, tracer);
  }

  // On the write path, this writer is the one bean handed both DAOs. It also receives the JSON
  // converter for details and the toggle configuration.
  @Bean
  public QueryMonitoringWriter queryMonitoringWriter(
      RecordQuerySummaryDao summaryDao,
      RecordQueryDetailsDao detailsDao,
      RecordQueryDetailsJsonConverter converter,
      SafeTracer tracer,
      QueryPerformanceMonitorToggleConfiguration config) {
    return new QueryMonitoringWriterImpl(summaryDao, detailsDao, converter, tracer, config);
  }

  // This buffer wraps the shared writer, but neither write service below injects it. Each of them
  // constructs its own QueryMonitorWriteBufferImpl, so three independent buffers sit over the same
  // writer.
  @Bean
  public QueryMonitorWriteBuffer queryMonitorWriteBuffer(
      QueryMonitoringWriter queryMonitoringWriter,
      SafeTracer tracer) {
    return new QueryMonitorWriteBufferImpl(queryMonitoringWriter, tracer);
  }

  // Cleanup works on the same two DAOs the writer fills. It receives the custom property config,
  // which carries the retention-day and delete-batch-size settings.
  @Bean
  public QueryMonitorCleanupService queryMonitorCleanupService(
      RecordQuerySummaryDao recordQuerySummaryDao,
      RecordQueryDetailsDao recordQueryDetailsDao,
      QueryPerformanceMonitorCustomPropertyConfig queryPerformanceMonitorCustomPropertyConfig,
      SafeTracer tracer) {
    return new QueryMonitorCleanupServiceImpl(recordQuerySummaryDao, recordQueryDetailsDao, queryPerformanceMonitorCustomPropertyConfig, tracer);
  }

  // The bean is exposed under the interface type, which is how the cleanup service and both write
  // services receive it.
  @Bean
  public QueryPerformanceMonitorCustomPropertyConfig queryPerformanceMonitorCustomPropertyConfiguration() {
    return new QueryPerformanceMonitorCustomPropertyConfiguration();
  }

  @Bean
  public QueryMonitoringScheduledWriteService queryMonitoringScheduledWriteService(
      QueryMonitoringWriter queryMonitoringWriter,
      QueryPerformanceMonitorToggleConfiguration config,
      QueryPerformanceMonitorCustomPropertyConfig customPropertyConfig,
      SpringSecurityContext springSecurityContext,
      SafeTracer tracer) {
    // A fresh buffer is built here instead of using the queryMonitorWriteBuffer bean. Entries
    // pending in this service are therefore kept apart from the immediate service's and from that
    // bean's.
    return new QueryMonitoringScheduledWriteService(
        new QueryMonitorWriteBufferImpl(queryMonitoringWriter, tracer),
        config, customPropertyConfig, springSecurityContext, tracer, recordsProductMetricsAggregatedDataCollector);
  }

  @Bean
  public QueryMonitoringImmediateWriteService queryMonitoringImmediateWriteService(
      QueryMonitoringWriter queryMonitoringWriter,
      QueryPerformanceMonitorToggleConfiguration config,
      QueryPerformanceMonitorCustomPropertyConfig customPropertyConfig,
      SpringSecurityContext springSecurityContext,
      SafeTracer tracer
  ) {
    // This service gets its own new buffer as well, and the same possibly-null metrics collector
    // field as the scheduled service.
    return new QueryMonitoringImmediateWriteService(
        new QueryMonitorWriteBufferImpl(queryMonitoringWriter, tracer),
        config, customPropertyConfig, springSecurityContext, tracer, recordsProductMetricsAggregatedDataCollector);
  }

  // The enqueuer holds both write services plus the toggles; choosing which service receives an
  // entry is left to QueryMonitoringEnqueuerImpl.
  @Bean
  QueryMonitoringEnqueuer queryMonitoringEnqueuer(
      QueryMonitoringScheduledWriteService scheduledWriteService,
      QueryMonitoringImmediateWriteService immediateWriteService,
      QueryPerformanceMonitorToggleConfiguration toggleConfiguration
  ) {
    return new QueryMonitoringEnqueuerImpl(scheduledWriteService, immediateWriteService, toggleConfiguration);
  }

  @Bean
  public RecordQueryMonitoringReadService recordQueryMonitoringReadService(
      RecordQuerySummaryDao summaryDao,
      RecordQueryDetailsDao detailsDao,
      RecordQueryDetailsJsonConverter jsonConverter,
      SafeTracer tracer) {
    // The read path mirrors the writer: the same summary and details DAOs and the same JSON
    // converter bean.
    return new RecordQueryMonitoringReadServiceImpl(summaryDao, detailsDao, jsonConverter, tracer);
  }

  // Every expression builder below that needs record references gets this single creator instance.
  @Bean
  public RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator(
      RelationshipServiceFactory recordRelationshipServiceFactory,
      ServiceContextProvider serviceContextProvider
  ) {
    return new RecordLiteralObjectReferenceExpressionCreatorImpl(recordRelationshipServiceFactory, serviceContextProvider);
  }


  @Bean
  GetQuerySummariesFunction getQuerySummaryFunction(
      RecordQueryMonitoringReadService recordQueryMonitoringReadService,
      RecordQuerySummaryDataToValueConverter recordQuerySummaryDataToValueConverter,
      ReadOnlyRecordTypeDefinitionService recordTypeDefinitionService) {
    // Spring names this bean after the method, getQuerySummaryFunction. The supplier below
    // receives it by type, so that wiring does not depend on the bean name.
    return new GetQuerySummariesFunction(recordQueryMonitoringReadService, recordQuerySummaryDataToValueConverter, recordTypeDefinitionService);
  }

  /**
   * Builders for the query expression fragments used to construct query expressions for the query monitor.
   */
  @Bean
  QueryRecordByIdentifierSyntaxBuilder queryRecordByIdentifierSyntaxBuilder(
      FieldsExpressionBuilder fieldsExpressionBuilder,
      RelatedRecordDataExpressionBuilder relatedRecordDataExpressionBuilder
  ) {
    // The top-level builder composes the fields and related-record-data builders. Spring resolves
    // those builders by type, so their declaration order further down does not matter.
    return new QueryRecordByIdentifierSyntaxBuilder(fieldsExpressionBuilder, relatedRecordDataExpressionBuilder);
  }

  @Bean
  FieldsExpressionBuilder fieldsExpressionBuilder(
      RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator
  ) {
    return new FieldsExpressionBuilder(recordLiteralObjectReferenceExpressionCreator);
  }

  @Bean
  RelatedRecordDataExpressionBuilder relatedRecordDataExpressionBuilder(
      RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator,
      RelationshipServiceFactory relationshipServiceFactory,
      SortInfoExpressionBuilder sortInfoExpressionBuilder,
      RelatedRecordDataFilterExpressionBuilder relatedRecordDataFilterExpressionBuilder
  ) {
    // This builder depends on the sort and filter builders, so the single sort builder bean is
    // shared by related record data and paging.
    return new RelatedRecordDataExpressionBuilder(recordLiteralObjectReferenceExpressionCreator, relationshipServiceFactory, sortInfoExpressionBuilder,
        relatedRecordDataFilterExpressionBuilder);
  }

  @Bean
  RelatedRecordDataFilterExpressionBuilder relatedRecordDataFilterExpressionBuilder(
      RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator
  ) {
    return new RelatedRecordDataFilterExpressionBuilder(recordLiteralObjectReferenceExpressionCreator);
  }

  @Bean
  PagingInfoExpressionBuilder pagingInfoExpressionBuilder(SortInfoExpressionBuilder sortInfoExpressionBuilder) {
    // Paging gets sort expressions from the same SortInfoExpressionBuilder bean used for related
    // record data.
    return new PagingInfoExpressionBuilder(sortInfoExpressionBuilder);
  }

  @Bean
  SortInfoExpressionBuilder sortInfoExpressionBuilder(RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator) {
    return new SortInfoExpressionBuilder(recordLiteralObjectReferenceExpressionCreator);
  }

  @Bean
  GroupingExpressionBuilder groupingExpressionBuilder(RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator) {
    // Like the fields, filter and sort builders, grouping needs only the reference creator.
    return new GroupingExpressionBuilder(recordLiteralObjectReferenceExpressionCreator);
  }

  /**
   * Registers the query summaries function by wrapping it in a FunctionSupplier.
   */
  @Bean
  FunctionSupplier queryPerformanceMonitoringFunctionSupplier(GetQuerySummariesFunction getQuerySummariesFunction) {
    // The map keys each function by its FN_ID, so exposing another function means adding a pair
    // here. ImmutableMap.of rejects duplicate keys and null keys or values.
    ImmutableMap<Id, Function> fns = ImmutableMap.of(
        GetQuerySummariesFunction.FN_ID, getQuerySummariesFunction
    );
    return new FunctionSupplier(fns);
  }

  /**
   * Provides the converter for query parameter values.
   */
  @Bean
  QueryParametersValueConverter queryParametersValueConverter() {
    return new QueryParametersValueConverter();
  }
}
