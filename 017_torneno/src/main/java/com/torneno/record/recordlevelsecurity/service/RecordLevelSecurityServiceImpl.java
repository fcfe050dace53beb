/*
 * Turns a synced record type's active record-level security rules into a single filter for the
 * data store, caches it per record type, and stores or reads policy entities there. activeRules
 * picks the active rules sorted by order index. buildPolicyFilter, run as admin, ANDs each rule's
 * membership check with the store filter translated from its data filter, then ORs the rules
 * together. The cache in viewerPolicies is cleared only by
 * invalidateRecordViewSecurityPolicyAsAdmin, which updateRecordViewerSecurityPolicyAsAdmin calls
 * before it pushes the rebuilt policy onto the live table. Expression and conversion errors
 * surface as unchecked runtime exceptions.
 */
package com.torneno.record.recordlevelsecurity.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptException;

import org.apache.log4j.Logger;

import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.DataClient;
import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.MemoryStore;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.TxData;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpressionToBeanConverter;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.QueryFilter;

/**
 * Record-level security of synced record types. Each active rule of a record type (in rule order)
 * grants its members the rows that pass its data filter: the membership filter is an expression
 * that is true for the users the rule applies to, and the data filter an expression giving a
 * query filter or logical expression (none: all rows). A row is visible when some rule grants it.
 * The policy filter checks membership for the user running each query.
 */
public class RecordLevelSecurityServiceImpl implements RecordLevelSecurityService {
  private static final Logger LOG = Logger.getLogger(RecordLevelSecurityServiceImpl.class);
  /**
   * Attribute names of the policy entity written by writeRecordViewerSecurityPolicy;
   * getSecurityPolicyFromAds searches and reads by the same names.
   */
  static final String POLICY_RECORD_TYPE_ATTR = "securityPolicyRecordType";
  static final String POLICY_RULES_ATTR = "securityPolicyRules";

  private final DataClientSingletonSupplier dataClientSupplier;
  private final AppianScriptEngine scriptEngine;
  private final AdsFilterService adsFilterService;
  private final SupportsReplicatedRecordTypeResolverFactory resolverFactory;
  private final LogicalExpressionToBeanConverter logicalExpressionConverter = new LogicalExpressionToBeanConverter();
  /**
   * Built policy per record type uuid. Optional is needed because ConcurrentHashMap cannot hold
   * null values, and an empty Optional records that a type has no active rule, so that result is
   * not rebuilt on every call. Entries stay until they are invalidated.
   */
  private final Map<String, Optional<com.appian.data.client.Query.Filter>> viewerPolicies = new ConcurrentHashMap<>();

  public RecordLevelSecurityServiceImpl(DataClientSingletonSupplier dataClientSupplier, AppianScriptEngine scriptEngine,
      AdsFilterService adsFilterService, SupportsReplicatedRecordTypeResolverFactory resolverFactory) {
    this.dataClientSupplier = dataClientSupplier;
    this.scriptEngine = scriptEngine;
    this.adsFilterService = adsFilterService;
    this.resolverFactory = resolverFactory;
  }

  /**
   * One descriptor per active rule, in rule order: the record type, the rule and its two
   * expressions, the replica's is-live attribute and the version the policy is for.
   */
  @Override
  public List<Object> getRecordLevelSecurityPolicyDescriptors(SupportsReadOnlyReplicatedRecordType recordType,
      String accountNationalId, Long adsVersion) {
    List<Object> descriptors = new ArrayList<>();
    // Example: two active rules with order indexes 2 and 0 give two descriptors, the order-0 rule
    // first.
    for (ReadOnlyRecordLevelSecurity rule : activeRules(recordType)) {
      Map<String, Object> descriptor = new LinkedHashMap<>();
      descriptor.put("recordTypeUuid", recordType.getUuid());
      descriptor.put("ruleUuid", rule.getUuid());
      descriptor.put("orderIdx", rule.getOrderIdx());
      descriptor.put("membershipFilter", rule.getMembershipFilter());
      descriptor.put("dataFilter", rule.getDataFilter());
      // The account national id argument is stored under the isLiveAttribute key as passed, and
      // the same adsVersion goes into every descriptor.
      descriptor.put("isLiveAttribute", accountNationalId);
      descriptor.put("version", adsVersion);
      descriptors.add(descriptor);
    }
    return descriptors;
  }

  /** @return null when the record type has no active rule */
  @Override
  public com.appian.data.client.Query.Filter getSecurityPolicyFilterAsAdmin(SupportsReadOnlyReplicatedRecordType recordType) {
    // The build runs inside runAsAdmin within the computeIfAbsent call, so another caller asking
    // for the same uuid may wait until it finishes and then gets the cached result. An empty
    // Optional reaches the caller as null.
    return viewerPolicies.computeIfAbsent(recordType.getUuid(),
        uuid -> Optional.ofNullable(SpringSecurityContextHelper.runAsAdmin(() -> buildPolicyFilter(recordType))))
        .orElse(null);
  }

  /** Builds the policy afresh and sets it on the record type's live table, if that exists. */
  @Override
  public void updateRecordViewerSecurityPolicyAsAdmin(SupportsReadOnlyReplicatedRecordType recordType) {
    // Clearing first forces the next line to rebuild from the current rules instead of returning a
    // cached filter.
    invalidateRecordViewSecurityPolicyAsAdmin(recordType);
    com.appian.data.client.Query.Filter policy = getSecurityPolicyFilterAsAdmin(recordType);
    try {
      // When the type has no active rule, policy is null and is written as such.
      dataClient().write(TxData.setSecurityPolicy(AdsSyncTableRefs.getLiveTableRefForRecordType(recordType.getUuid()), policy));
    } catch (AdsUserInputException e) {
      // Any AdsUserInputException from the write is treated as a missing live table: it is logged
      // at debug level and swallowed, so the caller sees no error.
      LOG.debug("No live table to secure for record type " + recordType.getUuid(), e);
    }
  }

  @Override
  public void invalidateRecordViewSecurityPolicyAsAdmin(SupportsReadOnlyReplicatedRecordType recordType) {
    // Only drops the cached filter; it does not touch the policy already written to the live
    // table.
    viewerPolicies.remove(recordType.getUuid());
  }

  /**
   * Stores the descriptors as one policy entity, on the branch with that id.
   *
   * @return the policy's uuid, or null when there are no descriptors
   */
  @Override
  public String writeRecordViewerSecurityPolicy(List<Object> descriptors, Long version) {
    if (descriptors == null || descriptors.isEmpty()) {
      return null;
    }
    // A fresh random uuid is made on each call, so writing the same descriptors twice creates two
    // policy entities.
    String policyUuid = UUID.randomUUID().toString();
    // The record type uuid is read from the first descriptor only, and only when that descriptor
    // is a map, as built by getRecordLevelSecurityPolicyDescriptors. Otherwise the entity lacks
    // the record-type attribute, and getSecurityPolicyFromAds cannot find it by type.
    Object recordTypeUuid = descriptors.get(0) instanceof Map ? ((Map<?, ?>) descriptors.get(0)).get("recordTypeUuid") : null;
    Map<String, Object> entity = new LinkedHashMap<>();
    entity.put("uuid", policyUuid);
    if (recordTypeUuid != null) {
      entity.put(POLICY_RECORD_TYPE_ATTR, recordTypeUuid);
    }
    // Copies the list, so later changes to the caller's list do not alter the entity.
    entity.put(POLICY_RULES_ATTR, new ArrayList<>(descriptors));
    Map<String, Object> options = new LinkedHashMap<>();
    // A null version writes without a branchId option.
    if (version != null) {
      options.put("branchId", version);
    }
    dataClient().write(List.of(entity), options);
    return policyUuid;
  }

  /** The descriptors of the record type's last stored policy, or null when none is stored. */
  @Override
  public Object getSecurityPolicyFromAds(SupportsReadOnlyReplicatedRecordType recordType) {
    // Searches by the record-type attribute and takes the last row returned; which row that is
    // depends on the order in which the query returns them.
    List<Map<String, Object>> rows = dataClient().query(com.appian.data.client.Query.searchSpace(POLICY_RECORD_TYPE_ATTR)
        .filter(com.appian.data.client.Query.Filter.eq(POLICY_RECORD_TYPE_ATTR, recordType.getUuid())));
    return rows.isEmpty() ? null : rows.get(rows.size() - 1).get(POLICY_RULES_ATTR);
  }

  /**
   * Gives null when no rule is active. Example: rule A with membership m1 and a data filter on
   * status, plus rule B with m2 and no data filter, give or(and(member(m1), status filter),
   * member(m2)).
   */
  private com.appian.data.client.Query.Filter buildPolicyFilter(SupportsReadOnlyReplicatedRecordType recordType) {
    List<ReadOnlyRecordLevelSecurity> rules = activeRules(recordType);
    if (rules.isEmpty()) {
      return null;
    }
    List<Query.Filter> grants = new ArrayList<>();
    for (ReadOnlyRecordLevelSecurity rule : rules) {
      // Membership is a property object rather than a value, so its expression is evaluated when
      // the store applies the filter, not while the filter is built.
      Query.Filter member = com.appian.data.client.Query.Filter.eq(new Membership(rule.getMembershipFilter()), true);
      Criteria data = toCriteria(recordType, rule.getDataFilter());
      // A rule whose data filter is blank or evaluates to null has no row filter and grants every
      // row to its members.
      Query.Filter rows = data == null ? null
          : adsFilterService.translateCriteriaToAdsFilterWithoutDefaultFilters(data, recordType, resolverFactory.get(recordType));
      grants.add(rows == null ? member : com.appian.data.client.Query.Filter.and(member, rows));
    }
    // A single grant is still wrapped in and(), so the result is always a compound filter; several
    // grants are joined by or(), so any one rule is enough.
    return grants.size() == 1 ? com.appian.data.client.Query.Filter.and(grants.get(0))
        : com.appian.data.client.Query.Filter.or(grants.toArray(new Query.Filter[0]));
  }

  private static List<ReadOnlyRecordLevelSecurity> activeRules(SupportsReadOnlyReplicatedRecordType recordType) {
    List<ReadOnlyRecordLevelSecurity> rules = new ArrayList<>();
    // A null rule list is treated as having no rules.
    if (recordType.getRecordLevelSecurityCfgsReadOnly() != null) {
      recordType.getRecordLevelSecurityCfgsReadOnly().stream().filter(ReadOnlyRecordLevelSecurity::getIsActive)
          .forEach(rules::add);
    }
    // Gives a fixed rule order for the descriptors and for the or() of grants; rules with equal
    // order indexes keep their source order, because List.sort is stable.
    rules.sort(Comparator.comparingInt(ReadOnlyRecordLevelSecurity::getOrderIdx));
    return rules;
  }

  private Criteria toCriteria(SupportsReadOnlyReplicatedRecordType recordType, String dataFilter) {
    if (dataFilter == null || dataFilter.trim().isEmpty()) {
      return null;
    }
    Value<?> value = evaluate(dataFilter);
    if (value == null || value.isNull()) {
      return null;
    }
    try {
      // Only two result types are accepted, matched by qualified type name: a logical expression,
      // converted to a bean tree, or a single query filter. Anything else falls through to the
      // throw below.
      if (LogicalExpression.QNAME.equals(value.getType().getQName())) {
        return logicalExpressionConverter.convertToLogicalExpressionBean(new LogicalExpression(value));
      }
      if (QueryFilter.QNAME.equals(value.getType().getQName())) {
        QueryFilter filter = new QueryFilter(value);
        FilterOperator operator = FilterOperator.get(filter.getOperator());
        // An operator name that FilterOperator does not know is reported with its field and
        // operator. Like any checked exception caught here, it is then rethrown as
        // INVALID_RECORD_LEVEL_SECURITY for this record type.
        if (operator == null) {
          throw new AppianException(ErrorCode.QUERY_RECORD_FILTER_INVALID_OPERATOR, filter.getField(), filter.getOperator());
        }
        return new TypedValueFilter(filter.getField(), operator,
            filter.getValue().isNull() ? null : API.valueToTypedValue(filter.getValue().toValue()));
      }
    } catch (AppianException e) {
      throw new AppianRuntimeException(e, ErrorCode.INVALID_RECORD_LEVEL_SECURITY, recordType.getUuid());
    }
    // Reached when the expression gives a value of any other type, e.g. plain text or a number.
    throw new AppianRuntimeException(ErrorCode.INVALID_RECORD_LEVEL_SECURITY, recordType.getUuid());
  }

  private Value<?> evaluate(String expression) {
    try {
      return scriptEngine.eval(expression, AppianScriptContextBuilder.init().build());
    } catch (ScriptException e) {
      // Checked script errors become unchecked and carry the engine's message, so callers such as
      // Membership.eval need not declare them.
      throw new AppianRuntimeException(e, ErrorCode.EXPRESSION_ERROR, e.getMessage());
    }
  }

  private DataClient dataClient() {
    return dataClientSupplier.get();
  }

  /**
   * Whether the user running the query is a member of a rule: its membership expression,
   * evaluated as that user; a rule without one applies to everybody.
   */
  private final class Membership implements com.appian.data.client.api.query.Property {
    private final String expression;

    Membership(String expression) {
      this.expression = expression;
    }

    @Override
    public Object eval(MemoryStore.Ctx ctx) {
      if (expression == null || expression.trim().isEmpty()) {
        return true;
      }
      Value<?> value = evaluate(expression);
      // A null result counts as not a member; otherwise the value's booleanValue decides. The
      // store context passed in is not used.
      return value != null && !value.isNull() && value.booleanValue();
    }

    @Override
    public String toString() {
      // Gives the filter a readable form when printed, e.g. member(null) for a rule without an
      // expression.
      return "member(" + expression + ")";
    }
  }
}
