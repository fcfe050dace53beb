/*
 * Builds a new RelatedActionsProviderConfigured on each get call. It combines collaborators fixed
 * at construction with two locales read at call time: the current service context's locale and the
 * site's primary locale. The record service given to get is passed straight through. The provider
 * keeps both locales for its whole lifetime, so reusing one provider across users would keep the
 * first user's locale.
 */
package com.torneno.record;

import com.torneno.ap2.portal.SiteLocaleSettingsProvider;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.process.execution.StartableProcessValidator;
import com.torneno.record.data.RecordBindingProviderFactory;
import com.torneno.record.data.RecordService;
import com.torneno.record.domain.RecordTypeWithRelatedActionCfgs;
import com.torneno.services.spring.ServiceContextProvider;
import com.google.common.base.Preconditions;

import java.util.Locale;

public interface RelatedActionsProviderConfiguredFactory {
  RelatedActionsProviderConfigured get(RecordService rs, RecordTypeWithRelatedActionCfgs recordType);
  
  public class RelatedActionsProviderConfiguredFactoryImpl implements RelatedActionsProviderConfiguredFactory {
    private final BinderFacade bf;
    private final StartableProcessValidator spv;
    private final SiteLocaleSettingsProvider slsp;
    private final ServiceContextProvider scp;
    private final RelatedActionExecutionHelper exprHelper;
    private final RecordBindingProviderFactory recordBindingProviderFactory;
    
    /**
     * Every collaborator must be non-null; a null one fails at construction with a
     * NullPointerException that names it.
     */
    public RelatedActionsProviderConfiguredFactoryImpl(
        BinderFacade bf, StartableProcessValidator spv, SiteLocaleSettingsProvider slsp,
        ServiceContextProvider scp,
        RelatedActionExecutionHelper exprHelper,
        RecordBindingProviderFactory recordBindingProviderFactory) {
      this.bf = Preconditions.checkNotNull(bf, "Null BinderFacade");
      this.spv = Preconditions.checkNotNull(spv, "Null StartableProcessValidator");
      this.slsp = Preconditions.checkNotNull(slsp, "Null SiteLocaleSettingsProvider");
      this.scp = Preconditions.checkNotNull(scp, "Null ServiceContextProvider");
      this.exprHelper = Preconditions.checkNotNull(exprHelper, "Null RelatedActionExecutionHelper");
      this.recordBindingProviderFactory = Preconditions.checkNotNull(recordBindingProviderFactory, "Null RecordBindingProviderFactory");
    }
    
    @Override
    public RelatedActionsProviderConfigured get(RecordService rs, RecordTypeWithRelatedActionCfgs recordType) {
      // Both locales are read anew on each call, so a change to the site settings or to the
      // request's locale applies to providers built afterwards.
      Locale primaryLocale = slsp.get().getPrimaryLocale();
      Locale locale = scp.get().getLocale();
      return new RelatedActionsProviderConfigured(rs, exprHelper, bf, spv, locale, primaryLocale, 
          recordBindingProviderFactory);
    }
  }
}
