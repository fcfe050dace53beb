/*
 * Defines persistence for record types, extending a role-mapped generic DAO keyed by Long. Lookups
 * by id, UUID or URL stub take a View. A View names which parts to load (field configs, detail
 * view configs, related action configs, default filters) and whether metadata expressions are
 * evaluated. Each View constant's type parameter pairs its field set with a RecordTypeSummary
 * sub-interface. The remaining methods convert between ids and UUIDs, page through all record
 * types, count uses of a stub, gather stats, and suggest descriptors by prefix and role.
 */
package com.torneno.record.persistence;

import com.torneno.common.persistence.GenericDaoWithRoleMap;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeDescriptor;
import com.torneno.record.domain.RecordTypeStats;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.record.domain.RecordTypeWithDetailViewCfgs;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.record.domain.RecordTypeWithRelatedActionCfgs;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.torneno.security.acl.Role;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public interface RecordTypeDao extends GenericDaoWithRoleMap<RecordType, Long> {

  public static enum Field {
    FIELD_CFGS,
    DETAIL_VIEW_CFGS,
    RELATED_ACTION_CFGS,
    DEFAULT_FILTERS;
  }

  /**
   * All constructors are private, so callers can only use the constants defined below.
   */
  public class View<T extends RecordTypeSummary> {
    private final EnumSet<Field> fields;
    private final boolean evaluateExpressions;

    /**
     * When this constructor is used, expressions are always evaluated.
     */
    private View(EnumSet<Field> fields) {
      this(fields, true);
    }

    private View(EnumSet<Field> fields, boolean evaluateExpressions) {
      this(fields, evaluateExpressions, null);
    }

    /**
     * @param fields the parts of the record type to load
     * @param evaluateExpressions should expressions be evaluated in metadata?
     * @param detailViewCfgUrlStub currently ignored
     */
    private View(EnumSet<Field> fields, boolean evaluateExpressions, String detailViewCfgUrlStub) {
      this.fields = fields;
      this.evaluateExpressions = evaluateExpressions;
    }

    public boolean shouldEvaluateExpressions() {
      return evaluateExpressions;
    }

    /**
     * Each load check is a membership test on the field set. For example, Summary's empty set
     * makes all four checks false, while Full and Template make all four true.
     */
    public boolean loadFieldCfgs() {
      return fields.contains(Field.FIELD_CFGS);
    }

    public boolean loadDetailViewCfgs() {
      return fields.contains(Field.DETAIL_VIEW_CFGS);
    }

    public boolean loadRelatedActionCfgs() {
      return fields.contains(Field.RELATED_ACTION_CFGS);
    }

    public boolean loadDefaultFilters() {
      return fields.contains(Field.DEFAULT_FILTERS);
    }

    /**
     * Template and Full both load every part. Template leaves expressions unevaluated, while Full
     * evaluates them.
     */
    public static final View<RecordTypeTemplate> Template = new View<RecordTypeTemplate>(EnumSet.allOf(Field.class), false);
    public static final View<RecordType> Full = new View<RecordType>(EnumSet.allOf(Field.class));
    public static final View<RecordTypeSummary> Summary = new View<RecordTypeSummary>(EnumSet.noneOf(Field.class));

    /**
     * Each With view loads only its named parts. Every one except WithRelatedActionConfigs also
     * loads the default filters.
     */
    public static final View<RecordTypeWithDefaultFilters> WithDefaultFilters =
        new View<RecordTypeWithDefaultFilters>(EnumSet.of(Field.DEFAULT_FILTERS));
    public static final View<RecordTypeWithFacets> WithFieldConfigs =
        new View<RecordTypeWithFacets>(EnumSet.of(Field.FIELD_CFGS, Field.DEFAULT_FILTERS));
    public static final View<RecordTypeWithDetailViewCfgs> WithDetailViewConfigs =
        new View<RecordTypeWithDetailViewCfgs>(EnumSet.of(Field.DETAIL_VIEW_CFGS, Field.DEFAULT_FILTERS));
    public static final View<RecordTypeWithRelatedActionCfgs> WithRelatedActionConfigs =
        new View<RecordTypeWithRelatedActionCfgs>(EnumSet.of(Field.RELATED_ACTION_CFGS));
    public static final View<RecordTypeWithRelatedActionsAndDetailViewCfgs> WithRelatedActionConfigsAndDetailViewCfgs =
        new View<RecordTypeWithRelatedActionsAndDetailViewCfgs>(EnumSet.of(Field.RELATED_ACTION_CFGS, Field.DETAIL_VIEW_CFGS, Field.DEFAULT_FILTERS));
  }

  Map<Long, String> getUuidsFromIds(Long... ids);

  Map<String, Long> getIdsFromUuids(String... uuids);

  List<RecordType> getAll();

  List<RecordType> getAll(PagingInfo paging);

  /**
   * The View passed in decides which parts of the returned RecordType are filled.
   */
  RecordType getRecordType(Long id, View view);

  RecordType getRecordType(String uuid, View view);

  RecordType findByUrlStub(String urlStub, View view);

  /**
   * This overload also takes a detail view config stub. The View constructor that takes such a
   * stub does not store it.
   */
  RecordType findByUrlStub(String urlStub, View view, String detailViewCfgUrlStub);

  long countByUrlStub(String urlStub);

  RecordTypeStats getRecordTypeStats();

  List<RecordTypeDescriptor> suggest(String prefix, int limit, Role role);
}
