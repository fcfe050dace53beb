/*
 * Builds the data sources and related-action providers that serve one record type for one session
 * context. The kind of record source reference picks which record data source is built and which
 * related-action providers are combined: data store entity, process model, task or rule. Any other
 * reference kind is rejected with UnsupportedOperationException. The record and list view data
 * sources are created on first request and then reused by the same instance. The list view source
 * wraps the record source, so both share one record data source. Related-action providers are
 * built anew on every call.
 */
package com.torneno.record.data;

import com.torneno.common.i18n.LocalizationContextProvider;
import com.torneno.common.i18n.LocalizationContextProviderScImpl;
import com.torneno.core.services.CoreAccessDesign;
import com.torneno.core.services.Services;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.process.execution.StartableProcessValidator;
import com.torneno.process.expression.ExpressionCast;
import com.torneno.process.expression.RecordExpressionCastImpl;
import com.torneno.record.RelatedActionsProvider;
import com.torneno.record.RelatedActionsProviderComposite;
import com.torneno.record.RelatedActionsProviderConfigured;
import com.torneno.record.RelatedActionsProviderQuickTaskImpl;
import com.torneno.record.domain.RecordType;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.external.DataStoreFactory;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;
import com.torneno.type.external.teneoimpl.TeneoDataStoreFactory;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.model.DatatypeModelRepositoryProviderImpl;
import com.torneno.type.refs.DataStoreEntityRef;
import com.torneno.type.refs.ProcessModelRef;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.RuleRef;
import com.torneno.type.refs.TaskRef;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

public interface RecordFacade {
  /**
   * @return access to the RecordDataSource for the user's session
   */
  public RecordDataSource<TypedValue,TypedValue> getRecordDataSource();
  
  /**
   * @return access to the ListViewDataSource for the user's session
   */
  public ListViewDataSource<TypedValue,TypedValue> getListViewDataSource();
  
  /**
   * @return access to the RelatedActionsProvider for the user's session
   */
  public RelatedActionsProvider getRelatedActionsProvider(RecordType recordDef);

  /**
   * Fixes the session context, source reference and primary locale at construction; the two data
   * source fields start null and are filled on first use.
   */
  public static class RecordFacadeImpl implements RecordFacade {
    private final ServiceContext sc;
    private final Ref<?, ?> recordSourceType;
    /**
     * Cached record data source, null until getRecordDataSource first succeeds, then also handed
     * to the list view data source.
     */
    private RecordDataSource<TypedValue,TypedValue> rds;
    /**
     * Cached list view data source, null until getListViewDataSource first runs.
     */
    private ListViewDataSource<TypedValue,TypedValue> lvds;
    /**
     * Site primary locale, passed to configured related-action providers alongside the session
     * locale.
     */
    private Locale primaryLocale;
    
    /**
     * Package-private, so instances come from the factory, which supplies the primary locale; a
     * null argument makes construction fail with NullPointerException.
     */
    RecordFacadeImpl(ServiceContext sc, Ref<?, ?> recordSourceType, Locale primaryLocale) {
      this.sc = Preconditions.checkNotNull(sc);
      this.recordSourceType = Preconditions.checkNotNull(recordSourceType);
      this.primaryLocale = Preconditions.checkNotNull(primaryLocale);
    }

    @Override
    public RecordDataSource<TypedValue,TypedValue> getRecordDataSource() {
      // Builds the source only on the first call, and later calls return the same instance; for
      // example a ProcessModelRef yields the process model implementation. An unsupported
      // reference throws on every call, because rds stays null.
      if(rds == null) {
        if(recordSourceType instanceof DataStoreEntityRef) {
          rds = newRecordDataSourceEntityImpl();
        } else if(recordSourceType instanceof ProcessModelRef) {
          rds = newRecordDataSourceProcessModelImpl();
        } else if(recordSourceType instanceof TaskRef) {
          rds = newRecordDataSourceTaskImpl();
        } else if(recordSourceType instanceof RuleRef) {
          rds = newRecordDataSourceRuleImpl();
        } else {
          throw new UnsupportedOperationException("Unsupported record source type: " + recordSourceType);
        }
      }
      return rds;
    }
    
    /**
     * The one datatype model repository provider feeds both the config repository and the data
     * store factory, so both draw on the same datatype models.
     */
    private RecordDataSource<TypedValue,TypedValue> newRecordDataSourceEntityImpl() {
      // get the services
      TypeService ts = ServiceLocator.getTypeService(sc);
      ContentService cs = ServiceLocator.getContentService(sc);
      GroupService gs = ServiceLocator.getGroupService(sc);
      
      // initialize repositories needed by the data store service
      DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);
      DataStoreConfigRepository dscRepo = new DataStoreConfigRepositoryContentImpl(cs, ts, dtmRepoProvider);
      
      // initialize the data store factory
      DataStoreFactory dsf = new TeneoDataStoreFactory(ts, dtmRepoProvider.get());
      
      // create the record data source
      return new RecordDataSourceEntityImpl(sc, dscRepo, dsf, cs, gs, ts);
    }
    
    /**
     * Process model and task sources take the same type, process design and analytics services.
     */
    private RecordDataSource<TypedValue,TypedValue> newRecordDataSourceProcessModelImpl() {
      // get the services
      TypeService ts = ServiceLocator.getTypeService(sc);
      ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
      ProcessAnalyticsService pas = ServiceLocator.getProcessAnalyticsService2(sc);
      
      // create the record data source
      return new AbstractRecordDataSourceProcessImpl.RecordDataSourceProcessModelImpl(sc, pas, pds, ts);
    }
    
    private RecordDataSource<TypedValue,TypedValue> newRecordDataSourceTaskImpl() {
      // get the services
      TypeService ts = ServiceLocator.getTypeService(sc);
      ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
      ProcessAnalyticsService pas = ServiceLocator.getProcessAnalyticsService2(sc);
      // Core access design is needed only by the task source.
      CoreAccessDesign cds = Services.getCoreAccessDesign(sc);

      // create the record data source
      return new AbstractRecordDataSourceProcessImpl.RecordDataSourceTaskImpl(sc, pas, pds, ts, cds);
    }
    
    private RecordDataSource<TypedValue,TypedValue> newRecordDataSourceRuleImpl() {
      // Rule sources need only the session context; no services are looked up here.
      return new RecordDataSourceRuleImpl(sc);
    }

    @Override
    public ListViewDataSource<TypedValue,TypedValue> getListViewDataSource() {
      // Created once per facade and reused afterwards.
      if(lvds == null) {
        lvds = newListViewDataSource();
      }
      return lvds;
    }
    
    private ListViewDataSource<TypedValue,TypedValue> newListViewDataSource() {
      // get the services
      RecordDataSource<TypedValue,TypedValue> rds = this.getRecordDataSource();
      TypeService ts = ServiceLocator.getTypeService(sc);
      
      // The expression cast, static facet calculator and localization provider are all bound to
      // this facade's session context.
      ExpressionCast<TypedValue> exprCast = new RecordExpressionCastImpl(ts, sc);
      FacetsCalculator<TypedValue> facetsCalc = new StaticFacetsCalculator(ts, sc);
      LocalizationContextProvider lcp = new LocalizationContextProviderScImpl(sc);
      
      // instantiate and return the list view data source
      return new ListViewDataSourceImpl<TypedValue,TypedValue>(
          rds, exprCast, facetsCalc, lcp, sc);
    }
    
    /**
     * Unlike the data sources, nothing here is cached: each call builds new providers for the
     * given record type. Entity and rule sources get configured actions only, process models add
     * quick tasks, tasks get the shared no-action provider, and any other reference throws.
     */
    @Override
    public RelatedActionsProvider getRelatedActionsProvider(RecordType recordType) {
      // validate
      Preconditions.checkNotNull(recordType);
    
      RelatedActionsProvider rap;
      if(recordSourceType instanceof DataStoreEntityRef || recordSourceType instanceof RuleRef) {
        // use configured related action provider
        rap = this.getRelatedActionsProviderConfigured(recordType);
      } else if(recordSourceType instanceof ProcessModelRef) {
        // get the services
        ProcessExecutionService pes = ServiceLocator.getProcessExecutionService(sc);
        
        // create the related action providers for this record instance context
        RelatedActionsProvider providerForConfigured = this.getRelatedActionsProviderConfigured(recordType);
        // Quick-task actions come from the process execution service; the composite receives the
        // configured provider first, then the quick-task provider.
        RelatedActionsProvider providerForQuickTasks = new RelatedActionsProviderQuickTaskImpl(pes);
        
        // create the composite related action provider
        List<RelatedActionsProvider> providers = Lists.newArrayList(providerForConfigured, providerForQuickTasks);
        rap = new RelatedActionsProviderComposite(providers);
        
      } else if(recordSourceType instanceof TaskRef) {
        // Returns at once instead of going through rap, so task records offer no related actions.
        return RelatedActionsProvider.NoRelatedActionsProvider;
      } else {
        throw new UnsupportedOperationException("Unsupported record source type: " + recordSourceType);
      }
      return rap;
    }
    
    /**
     * Builds a new provider each time with a fresh binder and startable-process validator, giving
     * it both the session locale and the site primary locale.
     */
    private RelatedActionsProviderConfigured getRelatedActionsProviderConfigured(RecordType rt) {
      ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
      StartableProcessValidator spv = new StartableProcessValidator(pds);
      return new RelatedActionsProviderConfigured(rt, new BinderFacade(sc), spv, sc.getLocale(), primaryLocale);
    }
  }
}
