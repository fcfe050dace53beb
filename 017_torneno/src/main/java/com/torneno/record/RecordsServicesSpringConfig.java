/*
 * Spring wiring for the record type admin service and for the record data and UI services built on
 * top of it. Each bean method takes its collaborators as parameters, so Spring builds those first
 * and resolves them by type, or by the named qualifier. The order of the methods in the class
 * therefore does not matter. The chain starts at the DaoContext-backed DAOs and RecordTypeService
 * and runs through the data source factories into RecordService. From there it passes through the
 * binding, detail-view and related-actions factories to RecordUiSourceFactory and finally
 * RecordUiBuilderFactory. Every bean is a container singleton, so every consumer of a collaborator
 * gets the same instance.
 */
package com.torneno.record;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.torneno.ap2.portal.SiteLocaleSettingsProvider;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.config.LegacyServiceProviderImpl;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.services.CoreAccessDesign;
import com.torneno.core.services.CoreAccessDesignStandIn;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.process.execution.StartableProcessValidator;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.record.RelatedActionExecutionHelper.RelatedActionExecutionHelperImpl;
import com.torneno.record.RelatedActionsProviderConfiguredFactory.RelatedActionsProviderConfiguredFactoryImpl;
import com.torneno.record.RelatedActionsProviderQuickTaskImplFactory.RelatedActionsProviderQuickTaskImplFactoryImpl;
import com.torneno.record.data.ListViewDataSourceFactory;
import com.torneno.record.data.ListViewDataSourceFactory.ListViewDataSourceFactoryImpl;
import com.torneno.record.data.RecordBindingProviderFactory;
import com.torneno.record.data.RecordBindingProviderFactory.RecordBindingProviderFactoryImpl;
import com.torneno.record.data.RecordDataSourceFactory;
import com.torneno.record.data.RecordDataSourceFactory.RecordDataSourceFactoryImpl;
import com.torneno.record.data.RecordService;
import com.torneno.record.data.RecordService.RecordServiceImpl;
import com.torneno.record.data.RecordTypeFieldEvaluatorFactory;
import com.torneno.record.data.RelatedActionsProviderFactory;
import com.torneno.record.data.RelatedActionsProviderFactory.RelatedActionsProviderFactoryImpl;
import com.torneno.record.domain.RecordTypeValidator;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.persistence.jpa.RecordTypeDaoJpaImpl;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.service.RecordTypeServiceImpl;
import com.torneno.record.ui.DetailViewCfgProvider;
import com.torneno.record.ui.DetailViewCfgProviderImpl;
import com.torneno.record.ui.OpaqueUrlBuilder;
import com.torneno.record.ui.OpaqueUrlBuilderImpl;
import com.torneno.record.ui.RecordExpressionEvaluator;
import com.torneno.record.ui.RecordExpressionEvaluatorImpl;
import com.torneno.record.ui.RecordUiBuilderFactory;
import com.torneno.record.ui.RecordUiBuilderFactory.RecordUiBuilderFactoryImpl;
import com.torneno.record.ui.RecordUiSourceFactory;
import com.torneno.record.ui.RecordUiSourceFactoryImpl;
import com.torneno.record.ui.TempoUriGenerator;
import com.torneno.record.ui.TempoUriGeneratorImpl;
import com.torneno.sail.UiService;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;
import com.torneno.security.user.persistence.RecordFollowerCfgDaoImpl;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupServiceStandIn;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessEngineStandIn;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.refs.RecordReferenceConverter;

/**
 * The record type admin and legacy record data beans of 006: the record type service and its
 * Hibernate DAO, the record service with its data source factories, the related-actions providers
 * and the dashboard and header UI builders.
 */
@Configuration
public class RecordsServicesSpringConfig {

  @Bean
  public RecordFollowerCfgDao recordFollowerCfgDao(DaoContext daoContext) {
    // Built on the shared DaoContext alone, like recordTypeDao below; neither DAO needs anything
    // else from the context.
    return new RecordFollowerCfgDaoImpl(daoContext);
  }

  @Bean
  public RecordTypeDao recordTypeDao(DaoContext daoContext) {
    // The JPA implementation is the only RecordTypeDao declared in this class, so
    // recordTypeService and any other by-type consumer receive this instance.
    return new RecordTypeDaoJpaImpl(daoContext);
  }

  @Bean
  public RecordTypeFieldEvaluatorFactory recordTypeFieldEvaluatorFactory(ServiceContextProvider scp, TypeService typeService) {
    // Built from the service context provider and TypeService; recordTypeService is its consumer
    // in this class.
    return new RecordTypeFieldEvaluatorFactory(scp, typeService);
  }

  @Bean
  public RecordTypeService recordTypeService(RecordTypeDao recordTypeDao, RecordTypeFieldEvaluatorFactory rtfef) {
    // The RecordTypeValidator is created inline for this service rather than injected, so
    // declaring a RecordTypeValidator bean elsewhere would not change what this service uses.
    return new RecordTypeServiceImpl(recordTypeDao, new RecordTypeValidator(), rtfef);
  }

  /** The user and group directory (a stand-in). */
  @Bean
  public GroupServiceStandIn groupService() {
    return new GroupServiceStandIn();
  }

  /** The host's older services; the design service is the context's, or a stand-in of its own when it has none. */
  @Bean
  public LegacyServiceProvider legacyServiceProvider(ContentService contentService, GroupServiceStandIn groupService,
      ProcessEngineStandIn processDesignService, ObjectProvider<CoreAccessDesign> coreAccessDesign) {
    // The one process engine bean fills two constructor parameters, so both are served by the same
    // object. getIfAvailable returns the context's CoreAccessDesign when one is declared and
    // otherwise calls the given constructor, so the context can start without such a bean.
    return new LegacyServiceProviderImpl(contentService, groupService, processDesignService, processDesignService,
        coreAccessDesign.getIfAvailable(CoreAccessDesignStandIn::new));
  }

  @Bean
  public RecordDataSourceFactory recordDataSourceFactory(ServiceContextProvider scp, LegacyServiceProvider lsp,
      @Qualifier("extendedTypeService") ExtendedTypeService ets, @Qualifier("processDesignService") ProcessDesignService pds) {
    // The qualifiers pick the beans named extendedTypeService and processDesignService, which
    // decides the match when more than one bean of either type exists.
    return new RecordDataSourceFactoryImpl(scp, lsp, ets, pds);
  }

  @Bean
  public ListViewDataSourceFactory listViewDataSourceFactory(TypeService typeService, ServiceContextProvider scp,
      RecordDataSourceFactory rdsf) {
    // Takes the record data source factory above, so list-view sources are built from the same
    // factory instance that RecordService receives.
    return new ListViewDataSourceFactoryImpl(typeService, scp, rdsf);
  }

  @Bean
  public RecordService recordService(RecordTypeService rts, TypeService typeService, RecordDataSourceFactory rdsf,
      ListViewDataSourceFactory lvdsf) {
    // A new RecordReferenceConverter is created for the service rather than taken from the
    // context, so no other bean shares it.
    return new RecordServiceImpl(rts, typeService, rdsf, lvdsf, new RecordReferenceConverter());
  }

  @Bean
  public OpaqueUrlBuilder opaqueUrlBuilder(KeyStoreConfig keyStoreConfig) {
    // Built from the key store settings; this one builder goes to both the UI source factory and
    // the UI builder factory below.
    return new OpaqueUrlBuilderImpl(keyStoreConfig);
  }

  /** Its url builder and record type service are injected into its fields. */
  @Bean
  public TempoUriGenerator tempoUriGenerator() {
    // Created with no constructor arguments, unlike the other beans here.
    return new TempoUriGeneratorImpl();
  }

  @Bean
  public RecordExpressionEvaluator recordExpressionEvaluator(ServiceContextProvider scp, AppianScriptEngine engine) {
    // Gets the service context provider and the script engine bean; the detail view provider below
    // is its only consumer in this class.
    return new RecordExpressionEvaluatorImpl(scp, engine);
  }

  @Bean
  public RecordBindingProviderFactory recordBindingProviderFactory(RecordService recordService) {
    // Wraps RecordService; this single factory instance is handed to the detail view provider, the
    // related-actions factory and the UI source factory.
    return new RecordBindingProviderFactoryImpl(recordService);
  }

  @Bean
  public DetailViewCfgProvider detailViewCfgProvider(RecordExpressionEvaluator evaluator, TempoUriGenerator tempoUriGenerator,
      RecordBindingProviderFactory rbpf) {
    // Combines the expression evaluator, the URI generator and the binding provider factory; the
    // UI source factory is its consumer.
    return new DetailViewCfgProviderImpl(evaluator, tempoUriGenerator, rbpf);
  }

  @Bean
  public RelatedActionsProviderFactory relatedActionsProviderFactory(LegacyServiceProvider lsp, StartableProcessValidator spv,
      SiteLocaleSettingsProvider slsp, ServiceContextProvider scp, RecordBindingProviderFactory rbpf) {
    // Two provider factories are combined: a quick-task one that needs only the legacy services,
    // and a configured one. scp.get() runs once, while this bean is created, so the BinderFacade
    // keeps the service context from that moment rather than asking the provider on each use.
    return new RelatedActionsProviderFactoryImpl(new RelatedActionsProviderQuickTaskImplFactoryImpl(lsp),
        new RelatedActionsProviderConfiguredFactoryImpl(new BinderFacade(scp.get()), spv, slsp, scp,
            new RelatedActionExecutionHelperImpl(scp), rbpf));
  }

  @Bean
  public RecordUiSourceFactory recordUiSourceFactory(ServiceContextProvider scp, OpaqueUrlBuilder oub, TypeService typeService,
      DetailViewCfgProvider dvcp, RecordBindingProviderFactory rbpf, RelatedActionsProviderFactory rapf, RecordService rs) {
    // Gathers the url builder, detail view, binding and related-action factories built above,
    // together with RecordService and TypeService.
    return new RecordUiSourceFactoryImpl(scp, oub, typeService, dvcp, rbpf, rapf, rs);
  }

  @Bean
  public RecordUiBuilderFactory recordUiBuilderFactory(ServiceContextProvider scp, RecordTypeService rts, UiService uiService,
      RecordUiSourceFactory ruisf, RecordService rs, OpaqueUrlBuilder oub) {
    // Last link of the chain: it takes the UI source factory plus the same RecordService and url
    // builder that the source factory was given, and the record type service.
    return new RecordUiBuilderFactoryImpl(scp, rts, uiService, ruisf, rs, oub);
  }
}
