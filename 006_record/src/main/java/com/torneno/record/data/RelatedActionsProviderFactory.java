/*
 * Picks the RelatedActionsProvider for a record type from its RecordTypeType. Entity-, rule- and
 * expression-backed types get only the configured provider, and process-backed types get a
 * composite of the configured and quick-task providers. Any other type is accepted only when its
 * source is a TaskRef, which yields the shared provider with no actions. The implementation is
 * nested in the interface and holds the two sub-factories it delegates to.
 */
package com.torneno.record.data;

import com.torneno.record.RelatedActionsProvider;
import com.torneno.record.RelatedActionsProviderComposite;
import com.torneno.record.RelatedActionsProviderConfiguredFactory;
import com.torneno.record.RelatedActionsProviderQuickTaskImplFactory;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeWithRelatedActionCfgs;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.TaskRef;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public interface RelatedActionsProviderFactory {
  public RelatedActionsProvider getRelatedActionsProvider(RecordService rs, RecordTypeWithRelatedActionCfgs recordType);

  class RelatedActionsProviderFactoryImpl implements RelatedActionsProviderFactory {
    private final RelatedActionsProviderQuickTaskImplFactory rapqtif;
    private final RelatedActionsProviderConfiguredFactory rapcf;

    public RelatedActionsProviderFactoryImpl(
        RelatedActionsProviderQuickTaskImplFactory rapqtif,
        RelatedActionsProviderConfiguredFactory rapcf) {
      this.rapqtif = Preconditions.checkNotNull(rapqtif);
      this.rapcf = Preconditions.checkNotNull(rapcf);
    }

    /**
     * A null rs or recordType throws immediately, before any sub-factory is called.
     */
    public RelatedActionsProvider getRelatedActionsProvider(RecordService rs, RecordTypeWithRelatedActionCfgs recordType) {
      Preconditions.checkNotNull(rs);
      Preconditions.checkNotNull(recordType);

      final Ref<?,?> recordSourceType = recordType.getSource();
      final RecordType.RecordTypeType recordTypeType = recordType.getType();
      // A null type matches none of these constant-first equals checks and falls through to the
      // source check.
      if (RecordType.RecordTypeType.EntityBacked.equals(recordTypeType) || RecordType.RecordTypeType.RuleBacked.equals(recordTypeType) || RecordType.RecordTypeType.ExpressionBacked.equals(recordTypeType)) {
        return rapcf.get(rs, recordType);
      } else if (RecordType.RecordTypeType.ProcessBacked.equals(recordTypeType)) {
        // The configured provider comes first in the list given to the composite, ahead of quick
        // tasks.
        RelatedActionsProvider providerForConfigured = rapcf.get(rs, recordType);
        RelatedActionsProvider providerForQuickTasks = rapqtif.get();
        List<RelatedActionsProvider> providers = Lists.newArrayList(providerForConfigured, providerForQuickTasks);
        return new RelatedActionsProviderComposite(providers);
      } else {
        if (recordSourceType instanceof TaskRef) {
          return RelatedActionsProvider.NoRelatedActionsProvider;
        } else {
          // Any other source, including null, throws, and the message names that source.
          throw new UnsupportedOperationException("Unsupported record source type: " + recordSourceType);
        }
      }
    }
  }
}
