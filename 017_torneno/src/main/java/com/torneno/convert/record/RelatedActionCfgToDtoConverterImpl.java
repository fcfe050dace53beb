/*
 * Converts one related action for the designer. Its target uuid comes from RelatedActionCfg's
 * selector function, and that uuid is used to fetch the process model, whose id and name (in the
 * current service context's locale) are added. Failures during that lookup are swallowed, so
 * conversion always completes. The context and visibility expressions go through the same
 * retrieveExpression mapping as the record type converters.
 */
package com.torneno.convert.record;

import static com.torneno.core.Expression.retrieveExpression;
import static com.torneno.core.design.TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_EXACT;

import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.record.domain.RelatedActionCfg;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.type.TypeService;

/**
 * The action's id, target process model (uuid, id and name in the current user's locale) and its
 * expressions in readable form. A target that cannot be read leaves its id and name null.
 */
public class RelatedActionCfgToDtoConverterImpl implements RelatedActionCfgToDtoConverter {
  private final TypeService typeService;
  private final ProcessDesignService pds;
  private final ServiceContextProvider svcCtxProvider;

  public RelatedActionCfgToDtoConverterImpl(TypeService typeService, ProcessDesignService pds,
    ServiceContextProvider svcCtxProvider) {
    this.typeService = typeService;
    this.pds = pds;
    this.svcCtxProvider = svcCtxProvider;
  }

  @Override
  public Map<String, Object> convert(RelatedActionCfg cfg) {
    Map<String, Object> dto = new LinkedHashMap<>();
    // The target uuid comes from the function RelatedActionCfg supplies, not from a getter on the
    // config. A null result skips the lookup below.
    String targetUuid = RelatedActionCfg.selectTargetUuid().apply(cfg);
    dto.put("id", cfg.getId());
    dto.put("targetUuid", targetUuid);
    // Both start as null so that the keys are always put, even when there is no target or the
    // lookup fails.
    Long targetId = null;
    String targetName = null;
    if (targetUuid != null) {
      try {
        ProcessModel model = pds.getProcessModelByUuid(targetUuid);
        // The service context is fetched on each conversion, so the name follows the locale of
        // whoever is current at that moment.
        ServiceContext sc = svcCtxProvider.get();
        // The id is assigned before the name is read. If reading the name throws, the id already
        // read stays in the map while "targetName" stays null. If fetching the model throws, both
        // stay null.
        targetId = model.getId();
        targetName = model.getName().retrieveValueForLocaleOrFirstAvailable(sc.getLocale());
      } catch (Exception e) {
        // the target was deleted or is not visible to the user
      }
    }
    dto.put("targetId", targetId);
    dto.put("targetName", targetName);
    dto.put("contextExpr", retrieveExpression(cfg.getContextExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    dto.put("visibilityExpr", retrieveExpression(cfg.getVisibilityExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    return dto;
  }
}
