/*
 * Builds quick-task related-action providers from a LegacyServiceProvider, which the nested
 * implementation requires to be non-null when it is constructed. Each get call creates a new
 * provider around whatever process execution service the LegacyServiceProvider returns at that
 * call.
 */
package com.torneno.record;

import com.torneno.common.config.LegacyServiceProvider;
import com.google.common.base.Preconditions;

public interface RelatedActionsProviderQuickTaskImplFactory {
  RelatedActionsProviderQuickTaskImpl get();

  class RelatedActionsProviderQuickTaskImplFactoryImpl implements RelatedActionsProviderQuickTaskImplFactory {
    private final LegacyServiceProvider lsp;

    public RelatedActionsProviderQuickTaskImplFactoryImpl(LegacyServiceProvider lsp) {
      this.lsp = Preconditions.checkNotNull(lsp);
    }

    @Override
    public RelatedActionsProviderQuickTaskImpl get() {
      return new RelatedActionsProviderQuickTaskImpl(lsp.getProcessExecutionService());
    }
  }
}
