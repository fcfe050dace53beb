/*
 * Picks and builds the record data source for a record type from the class of its source
 * reference: data store entity, process model, task, rule or datatype, the last being served by
 * expression evaluation. Each call to get builds a new data source with a service context freshly
 * taken from the provider. Entity sources also get a new config repository and data store factory
 * that share one new datatype model repository provider. Process model and task sources share the
 * process analytics and design services, and task sources also get core access design. A source of
 * any other kind throws UnsupportedOperationException.
 */
package com.torneno.record.data;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.services.CoreAccessDesign;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.external.DataStoreFactory;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;
import com.torneno.type.external.teneoimpl.TeneoDataStoreFactory;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.model.DatatypeModelRepositoryProviderImpl;
import com.torneno.type.refs.DataStoreEntityRef;
import com.torneno.type.refs.DatatypeRef;
import com.torneno.type.refs.ProcessModelRef;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.RuleRef;
import com.torneno.type.refs.TaskRef;
import com.google.common.base.Preconditions;

public interface RecordDataSourceFactory  {
  RecordDataSource<TypedValue, TypedValue> get(RecordTypeSummary recordType);

  public static class RecordDataSourceFactoryImpl implements RecordDataSourceFactory {
    private static final Class<?> FEATURE_CONTEXT_CLASS = RecordDataSourceFactoryImpl.class;

    private final ServiceContextProvider scp;
    private final LegacyServiceProvider lsp;
    private final ExtendedTypeService ets;
    private final ProcessDesignService pds;

    public RecordDataSourceFactoryImpl(ServiceContextProvider scp, LegacyServiceProvider lsp, ExtendedTypeService ets, ProcessDesignService pds) {
      this.scp = Preconditions.checkNotNull(scp);
      this.lsp = Preconditions.checkNotNull(lsp);
      this.ets = Preconditions.checkNotNull(ets);
      this.pds = Preconditions.checkNotNull(pds);
    }

    @Override
    public RecordDataSource<TypedValue, TypedValue> get(RecordTypeSummary recordType) {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "get");
      try {
        Ref recordSourceType = recordType.getSource();

        // The checks run in order and the first match wins; a null source matches none of them and
        // reaches the throw below.
        if (recordSourceType instanceof DataStoreEntityRef) {
          return newRecordDataSourceEntityImpl();
        }

        if (recordSourceType instanceof ProcessModelRef) {
          return newRecordDataSourceProcessModelImpl();
        }

        if (recordSourceType instanceof TaskRef) {
          return newRecordDataSourceTaskImpl();
        }

        if (recordSourceType instanceof RuleRef) {
          return newRecordDataSourceRuleImpl();
        }

        if (recordSourceType instanceof DatatypeRef) {
          return newRecordDataSourceExpressionImpl();
        }

        // The message includes the unmatched reference, or "null" when the record type has no
        // source.
        throw new UnsupportedOperationException("Unsupported record source type: " + recordSourceType);

      } finally {
        FeatureContext.endMethod();
      }
    }

    private RecordDataSource<TypedValue, TypedValue> newRecordDataSourceEntityImpl() {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "newRecordDataSourceEntityImpl");
      try {
        // The service context is taken from the provider on each call rather than cached.
        ServiceContext sc = scp.get();
        ContentService cs = lsp.getContentService();
        GroupService gs = lsp.getGroupService();
        // The same model repository provider backs both the config repository and the data store
        // factory.
        DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc, ets);
        // The provider is passed through a raw Provider cast to fit the repository's constructor.
        DataStoreConfigRepository dscRepo = new DataStoreConfigRepositoryContentImpl(cs, (Provider) dtmRepoProvider);
        DataStoreFactory dsf = new TeneoDataStoreFactory(dtmRepoProvider.get());
        return new RecordDataSourceEntityImpl(sc, dscRepo, dsf, cs, gs, ets);
      } finally {
        FeatureContext.endMethod();
      }
    }

    private RecordDataSource<TypedValue, TypedValue> newRecordDataSourceProcessModelImpl() {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "newRecordDataSourceProcessModelImpl");
      try {
        ProcessAnalyticsService pas = lsp.getProcessAnalyticsService();
        // Process model sources get the analytics service from the legacy provider and the design
        // service held by this factory.
        return new AbstractRecordDataSourceProcessImpl.RecordDataSourceProcessModelImpl(scp.get(), pas, pds, ets);
      } finally {
        FeatureContext.endMethod();
      }
    }

    private RecordDataSource<TypedValue, TypedValue> newRecordDataSourceTaskImpl() {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "newRecordDataSourceTaskImpl");
      try {
        ProcessAnalyticsService pas = lsp.getProcessAnalyticsService();
        CoreAccessDesign cds = lsp.getCoreAccessDesign();
        // Task sources get the same services as process models, plus core access design.
        return new AbstractRecordDataSourceProcessImpl.RecordDataSourceTaskImpl(scp.get(), pas, pds, ets, cds);
      } finally {
        FeatureContext.endMethod();
      }
    }

    private RecordDataSource<TypedValue, TypedValue> newRecordDataSourceRuleImpl() {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "newRecordDataSourceRuleImpl");
      try {
        // Rule sources need only the service context.
        return new RecordDataSourceRuleImpl(scp.get());
      } finally {
        FeatureContext.endMethod();
      }
    }

    private RecordDataSource<TypedValue, TypedValue> newRecordDataSourceExpressionImpl() {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "newRecordDataSourceExpressionImpl");

      try {
        // The expression data source looks up the Query datatype in its constructor, so that
        // lookup repeats on each call.
        return new RecordDataSourceExpressionImpl(scp.get(), ets);
      } finally {
        FeatureContext.endMethod();
      }
    }

  }
}
