/*
 * Chooses which configured related actions of a record type to offer for a record: either all of
 * the type's configs, or one dashboard's configs sorted into the type's order. Both public entry
 * points feed one private pipeline. It drops configs whose visibility expression is not true, maps
 * each config's target UUID to process model ids, asks the StartableProcessValidator for
 * descriptors of those models, and builds a RelatedAction for each remaining config that has a
 * descriptor. A stage that leaves nothing ends the pipeline with an empty immutable list.
 */
package com.torneno.record;

import com.appian.core.collections.Iterables2;
import com.torneno.common.dml.Dml;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.process.execution.StartableProcessValidator;
import com.torneno.record.data.RecordBindingProviderFactory;
import com.torneno.record.data.RecordService;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.torneno.record.domain.RelatedActionCfg;
import com.torneno.suiteapi.process.ProcessModel;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Configured implementation of a RelatedActionsProvider. This impl is called only 
 * when the RecordType has a set of configured related action configs. 
 * 
 * The responsibility of this provider is, given a set of configured related actions
 * for a given record type, to determine which of those actions are applicable for 
 * the current user and available to start.
 *
 */
public class RelatedActionsProviderConfigured implements RelatedActionsProvider {
  private static final Logger LOG = Logger.getLogger(RelatedActionsProviderConfigured.class);
  private static final ImmutableList<RelatedAction> EMPTY_RELATED_ACTIONS =
      ImmutableList.of();
  /**
   * Passed unchanged to getStartableProcessModelDescriptors as its capabilities argument.
   */
  private static final int REQUIRED_START_FORM_CAPABILITIES = 3;
  private final RecordService recordService;
  private final RelatedActionExecutionHelper exprHelper;
  private final BinderFacade binderFacade;
  private final StartableProcessValidator spv;
  private final Locale locale;
  private final Locale primaryLocale;
  private final RecordBindingProviderFactory recordBindingProviderFactory;

  public RelatedActionsProviderConfigured(
      RecordService recordService,
      RelatedActionExecutionHelper exprHelper,
      BinderFacade binderFacade,
      StartableProcessValidator spv,
      Locale locale,
      Locale primaryLocale,
      RecordBindingProviderFactory recordBindingProviderFactory ) {
    this.binderFacade = Preconditions.checkNotNull(binderFacade, "Null BinderFacade");
    this.spv = Preconditions.checkNotNull(spv, "Null StartableProcessValidator");
    this.locale = Preconditions.checkNotNull(locale, "Null locale");
    this.primaryLocale = Preconditions.checkNotNull(primaryLocale, "Null primaryLocale");
    this.recordService = Preconditions.checkNotNull(recordService, "Null RecordService");
    this.exprHelper = Preconditions.checkNotNull(exprHelper, "Null RelatedActionExecutionHelper");
    this.recordBindingProviderFactory= Preconditions.checkNotNull(recordBindingProviderFactory, "Null RecordBindingProviderFactory");
  }

  @Override
  public List<RelatedAction> getRelatedActions(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId) {
    List<RelatedActionCfg> raCfgs = recordId.getRecordType().getRelatedActionCfgs();
    return getRelatedActions(recordId, raCfgs);
  }
  
  /**
   * Returns an immutable empty list when the stub matches no detail view, or when that view has no
   * related action configs.
   */
  public List<RelatedAction> getRelatedActions(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, String dashboardUrlStub) {
    DetailViewCfg dvc = recordId.getRecordType().getDetailViewCfgByUrlStub(dashboardUrlStub);
    
    if (dvc == null) {
      return Collections.EMPTY_LIST;
    }
    
    if (dvc.getRelatedActionCfgs() == null) {
      return Collections.EMPTY_LIST;
    }
      
    // Copied so that sorting does not reorder the detail view's own list.
    List<RelatedActionCfg> racs = new ArrayList<RelatedActionCfg>(dvc.getRelatedActionCfgs());
    final List<RelatedActionCfg> allRacs = recordId.getRecordType().getRelatedActionCfgs();
    // Orders the dashboard's configs by their position in the record type's full list. For
    // example, with type order [A, B, C] and dashboard order [C, A], the result is [A, C]. A
    // config missing from the full list gets index -1 and sorts first.
    Collections.sort(racs, new Comparator<RelatedActionCfg>() {
      public int compare(RelatedActionCfg rac1, RelatedActionCfg rac2) {
        return allRacs.indexOf(rac1) - allRacs.indexOf(rac2);
      }
    });
      
    return getRelatedActions(recordId, racs);
  }
  
  private List<RelatedAction> getRelatedActions(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, List<RelatedActionCfg> raCfgs) {
      
    if (raCfgs.isEmpty()) {
      return EMPTY_RELATED_ACTIONS;
    }

    // From here on the list holds only configs whose visibility expression evaluated to true, in
    // their original order.
    raCfgs = validateRelatedActionsUserVisibility(recordId, raCfgs);

    Set<Long> pmIds = getValidRelatedActionPmIds(raCfgs);

    if (pmIds.size() == 0) {
      return EMPTY_RELATED_ACTIONS;
    }
    
    // Configs whose model is missing from this map are skipped when actions are built, so a config
    // can pass the visibility check and still produce no action.
    Map<String, ProcessModel.Descriptor> pmDescriptorsByUuid =
        spv.getStartableProcessModelDescriptors(pmIds,
            REQUIRED_START_FORM_CAPABILITIES);
    
    if (pmDescriptorsByUuid.isEmpty()) {
      return EMPTY_RELATED_ACTIONS;
    }
    
    return getExecutableRelatedActions(raCfgs, pmDescriptorsByUuid);
  }

  private List<RelatedActionCfg> validateRelatedActionsUserVisibility(
      RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, List<RelatedActionCfg> ras) {
    String[] visibilityExprs = new String[ras.size()];
    int i = 0;
    for (RelatedActionCfg ra : ras) {
      visibilityExprs[i++] = ra.getVisibilityExpr();
    }
    // Bindings are built for this record, and the helper returns one Boolean per expression, in
    // the same order as the configs.
    AppianBindings bindings = recordBindingProviderFactory.get(recordId).getBindings();
    Boolean[] mask = exprHelper.evaluateVisibilityExpression(bindings, recordId, visibilityExprs);
    // Dml.where yields the positions whose mask entry is true, and Dml.at keeps the configs at
    // those positions. The size passed to toArray only affects how the array is allocated; every
    // config is still copied into it. The returned list has a fixed size.
    int[] w = Dml.where(mask);
    RelatedActionCfg[] rasArray = ras.toArray(new RelatedActionCfg[w.length]);
    return Arrays.asList(Dml.at(rasArray, w));
  }

  /**
   * Generates the list of PM IDs for the supplied list of RelatedActionCfgs. Some RelatedActionCfgs may point to
   * deleted PMs, in which case the expanded related action will not contain ids and thus will not be actionable
   */
  private Set<Long> getValidRelatedActionPmIds(List<RelatedActionCfg> raCfgs) {
    List<String> pmUuids = Lists.newArrayList(Iterables2.select(raCfgs,
        RelatedActionCfg.selectTargetUuid()));

    Set<Long> pmIdsSet = binderFacade.getIdsFromUuids(Type.PROCESS_MODEL, pmUuids);
    // Nulls are dropped because a config whose target model is gone yields no id. The set also
    // merges duplicate targets that several configs share.
    return Sets.newHashSet(Iterables.filter(pmIdsSet, Predicates.notNull()));
  }

  /**
   * Walks the configs in order, so the actions come out in config order. Each action takes its id
   * from the config, not from the process model, and its title and description from the
   * descriptor, resolved with the user locale and the primary locale. The icon is fixed at null,
   * quickTask at false and mobileEnabled at true.
   */
  private List<RelatedAction> getExecutableRelatedActions(List<RelatedActionCfg> raCfgs,
      Map<String, ProcessModel.Descriptor> pmDescriptorsByUuid) {
    List<RelatedAction> relatedActions = Lists.newArrayList();
    for (RelatedActionCfg raCfg : raCfgs) {
      String pmUuid = RelatedActionCfg.selectTargetUuid().apply(raCfg);
      ProcessModel.Descriptor d = pmDescriptorsByUuid.get(pmUuid);
      if (d == null)
        continue;

      String title = d.getName().retrieveValueForUserLocaleOrPrimary(locale, primaryLocale);
      String description = d.getDescription().retrieveValueForUserLocaleOrPrimary(locale, primaryLocale);
      RelatedAction ra = new RelatedAction(/* icon */ null,
          title, description, raCfg.getId(), /* quickTask */false, /* mobileEnabled */true);
      relatedActions.add(ra);
    }
    return relatedActions;
  }
}
