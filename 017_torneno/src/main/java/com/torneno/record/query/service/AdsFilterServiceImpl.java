/*
 * Turns Criteria trees into data service Query.Filter values. translateCriteriaToAdsFilter adds
 * the record type's evaluated default filters to the translated criteria. The translation without
 * defaults recurses through logical expressions, sends each Filter to generateQueryFilter with the
 * property fieldProperty finds, and builds full-text searches over text columns. Each value is
 * made plain by toPlain before its operator is mapped, and every negation goes through negate. The
 * service passes itself to AdsRelatedRecordService, and AdsRelatedRecordServiceImpl calls back
 * into translateCriteriaToAdsFilter for the filters of each join.
 */
package com.torneno.record.query.service;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.appian.data.client.Query;
import com.appian.data.client.api.query.ColumnRef;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.Search;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.types.ads.Property;

/**
 * Translates query criteria into data service filters. A field of the record type itself becomes
 * its column (the field uuid); a field reached through relationships ("rel/.../field") becomes the
 * related property that {@link AdsRelatedRecordService} builds. Logical expressions keep their
 * structure; NOT and the negated operators are taken as "the condition does not hold". A full-text
 * search matches rows whose text fields contain the term.
 */
public class AdsFilterServiceImpl implements AdsFilterService {
  /**
   * Supplies the evaluated default filters of a record type, which translateCriteriaToAdsFilter
   * adds to every translation.
   */
  private final DefaultFilterService defaultFilterService;
  /**
   * This service and the relationship service below are only handed on by fieldProperty to build
   * related-field properties.
   */
  private final AdsRelatedRecordService adsRelatedRecordService;
  private final RecordRelationshipService recordRelationshipService;

  public AdsFilterServiceImpl(DefaultFilterService defaultFilterService, AdsRelatedRecordService adsRelatedRecordService,
      RecordRelationshipService recordRelationshipService) {
    this.defaultFilterService = defaultFilterService;
    this.adsRelatedRecordService = adsRelatedRecordService;
    this.recordRelationshipService = recordRelationshipService;
  }

  /** The criteria and the record type's default filters, both of which must hold; null when neither filters. */
  @Override
  public Query.Filter translateCriteriaToAdsFilter(Criteria criteria, SupportsReadOnlyReplicatedRecordType recordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    // Criteria and defaults are translated the same way, so default filters may also reach into
    // related fields.
    Query.Filter filter = translateCriteriaToAdsFilterWithoutDefaultFilters(criteria, recordType, recordTypeResolver);
    Criteria defaults = defaultFilterService.getEvaluatedDefaultFilters(recordType, recordTypeResolver);
    Query.Filter defaultFilter = translateCriteriaToAdsFilterWithoutDefaultFilters(defaults, recordType,
        recordTypeResolver);
    // Example: criteria that translate to F with defaults D give and(F, D). No criteria give D,
    // and no defaults give F, which may itself be null.
    if (defaultFilter == null) {
      return filter;
    }
    return filter == null ? defaultFilter : Query.Filter.and(filter, defaultFilter);
  }

  /** @return null for null criteria or a logical expression without conditions */
  @Override
  public Query.Filter translateCriteriaToAdsFilterWithoutDefaultFilters(Criteria criteria,
      SupportsReadOnlyReplicatedRecordType recordType, SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    if (criteria == null) {
      return null;
    }
    // Logical expressions are the only criteria that recurse, through translateLogicalExpression.
    if (criteria instanceof LogicalExpression) {
      return translateLogicalExpression((LogicalExpression<?>) criteria, recordType, recordTypeResolver);
    }
    if (criteria instanceof Filter) {
      Filter<?> filter = (Filter<?>) criteria;
      String field = filter.getField();
      // Blank field names, including all-whitespace ones, are rejected before any property is
      // built.
      if (field == null || field.trim().isEmpty()) {
        throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_FILTER_BLANK_FIELD_NAME);
      }
      if (filter.getOperator() == null) {
        throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_FILTER_INVALID_OPERATOR, field, null);
      }
      // The field string serves both as the query info for errors and as the input to
      // fieldProperty. The not flag is false because any negation here comes from the operator
      // alone.
      return generateQueryFilter(field, recordType, recordTypeResolver, false, filter.getOperator().getSymbol(),
          fieldProperty(field, recordType, recordTypeResolver), filter.getValue());
    }
    if (criteria instanceof Search) {
      return translateSearch(((Search<?>) criteria).getSearchQuery(), recordType);
    }
    // Any other Criteria subtype fails here instead of filtering nothing.
    throw new IllegalArgumentException("Unsupported criteria " + criteria.getClass().getName());
  }

  /**
   * The first argument is the query info of the filtered field (empty when the filter does not
   * start with a field), used to name it in errors; the fifth is the operator's symbol.
   */
  @Override
  public Query.Filter generateQueryFilter(String queryInfo, SupportsReadOnlyReplicatedRecordType recordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver, boolean not, String operator, Property property,
      Object val) {
    // The symbol is mapped back to a FilterOperator, and a symbol FilterOperator does not know is
    // rejected with the query info in the error.
    FilterOperator op = FilterOperator.get(operator);
    if (op == null) {
      throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_FILTER_INVALID_OPERATOR, queryInfo, operator);
    }
    // Unwrapping first lets the cases below test for null and lists on plain Java values.
    Object value = toPlain(val);
    Query.Filter filter;
    switch (op) {
      case EQUALS:
        // A null value compares by nullness, so EQUALS null means the property is null.
        filter = value == null ? Query.Filter.isNull(property) : Query.Filter.op("=", property, value);
        break;
      case NOT_EQUALS:
        // NOT_EQUALS null becomes "is not null"; any other value negates the equality through
        // negate.
        filter = value == null ? Query.Filter.isNotNull(property) : negate(Query.Filter.op("=", property, value));
        break;
      case LESS_THAN:
      case LESS_EQUALS_THAN:
      case GREATER_THAN:
      case GREATER_EQUALS_THAN:
        // The four ordering operators map one to one onto data service operators through their own
        // symbol, with the value passed as it is.
        filter = Query.Filter.op(op.getSymbol(), property, value);
        break;
      case BETWEEN:
        // asList wraps a lone value in a list and turns null into an empty one, so only a
        // two-element list passes. For example, [1, 10] gives between 1 and 10, while [1] fails.
        List<?> bounds = asList(value);
        if (bounds.size() != 2) {
          throw new AppianRuntimeException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_VALUE_BETWEEN_LENGTH, queryInfo);
        }
        filter = Query.Filter.op("between", property, bounds);
        break;
      case IN:
        // A lone value is wrapped in a one-element list, and null gives an empty list.
        filter = Query.Filter.in(property, asList(value));
        break;
      case NOT_IN:
        filter = negate(Query.Filter.in(property, asList(value)));
        break;
      case IS_NULL:
        // IS_NULL and NOT_NULL ignore the value entirely.
        filter = Query.Filter.isNull(property);
        break;
      case NOT_NULL:
        filter = Query.Filter.isNotNull(property);
        break;
      case INCLUDES:
      case SEARCH:
        // SEARCH on a single field is handled exactly like INCLUDES.
        filter = anyOf("includes", property, value);
        break;
      case NOT_INCLUDES:
        // Each negated text operator negates the whole any-of, so with values [a, b] NOT_INCLUDES
        // holds only when the field includes neither a nor b.
        filter = negate(anyOf("includes", property, value));
        break;
      case STARTS_WITH:
        filter = anyOf("startsWith", property, value);
        break;
      case NOT_STARTS_WITH:
        filter = negate(anyOf("startsWith", property, value));
        break;
      case ENDS_WITH:
        filter = anyOf("endsWith", property, value);
        break;
      case NOT_ENDS_WITH:
        filter = negate(anyOf("endsWith", property, value));
        break;
      default:
        // Operators that FilterOperator knows but that are not mapped here fail with the same
        // invalid-operator error.
        throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_FILTER_INVALID_OPERATOR, queryInfo, operator);
    }
    // The not flag negates the result once more, on top of any negation that came from the
    // operator.
    return not ? negate(filter) : filter;
  }

  private Query.Filter translateLogicalExpression(LogicalExpression<?> expression,
      SupportsReadOnlyReplicatedRecordType recordType, SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    List<Query.Filter> parts = new ArrayList<>();
    // Conditions that translate to null, such as nested empty expressions or blank searches, are
    // dropped rather than failing the expression.
    for (Criteria condition : expression.getConditions()) {
      Query.Filter part = translateCriteriaToAdsFilterWithoutDefaultFilters(condition, recordType, recordTypeResolver);
      if (part != null) {
        parts.add(part);
      }
    }
    // An expression with no parts left filters nothing, and an enclosing expression drops it in
    // turn.
    if (parts.isEmpty()) {
      return null;
    }
    Query.Filter[] array = parts.toArray(new Query.Filter[0]);
    // The operator is checked only after the conditions, so an expression with no usable
    // conditions returns null even when its operator is null.
    if (expression.getOperator() == null) {
      throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_FILTER_LOGICAL_EXPRESSION_INVALID_OPERATOR, "null");
    }
    switch (expression.getOperator()) {
      case AND:
        // A single part is returned as it is, since an and or an or of one filter adds nothing.
        return array.length == 1 ? array[0] : Query.Filter.and(array);
      case OR:
        return array.length == 1 ? array[0] : Query.Filter.or(array);
      case NOT:
        // NOT negates the conjunction of its parts, so NOT over a and b holds unless both a and b
        // hold.
        return negate(array.length == 1 ? array[0] : Query.Filter.and(array));
      default:
        throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_FILTER_LOGICAL_EXPRESSION_INVALID_OPERATOR,
            expression.getOperator().name());
    }
  }

  /** Rows with the term in any of their text fields; a blank term filters nothing. */
  private Query.Filter translateSearch(String term, SupportsReadOnlyReplicatedRecordType recordType) {
    if (term == null || term.trim().isEmpty()) {
      return null;
    }
    // Only fields whose type equals the qualified name of the string type are searched.
    String textType = Type.STRING.getQNameAsString();
    List<Query.Filter> parts = new ArrayList<>();
    for (ReadOnlyRecordSourceField field : recordType.getRecordFieldsReadOnly()) {
      // Query-time custom fields are left out of the search.
      if (textType.equals(field.getType()) && !field.getIsQueryTimeCustomField()) {
        // The term is trimmed, so a search for " abc " looks for "abc".
        parts.add(Query.Filter.op("includes", ColumnRef.of(field.getUuid()), term.trim()));
      }
    }
    if (parts.isEmpty()) {
      // With no searchable text field, the search has to match nothing, so it becomes "record id
      // IN an empty list", which no row satisfies.
      return Query.Filter.in(ColumnRef.of(recordType.getRecordIdSourceField().getUuid()), List.of());
    }
    // Several text fields are joined with or, so a row matches when any one of them includes the
    // term.
    return parts.size() == 1 ? parts.get(0) : Query.Filter.or(parts.toArray(new Query.Filter[0]));
  }

  private Property fieldProperty(String queryInfo, SupportsReadOnlyReplicatedRecordType recordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    // The null last argument leaves the default filters of the related record types to be
    // evaluated through this service. Any other field is the column named by its uuid.
    if (AdsRecordQueryUtils.isRelatedRecordField(queryInfo)) {
      return adsRelatedRecordService.getRelatedField(queryInfo, recordType, recordRelationshipService, this,
          recordTypeResolver, null);
    }
    return ColumnRef.of(queryInfo);
  }

  /** The condition holds for the value, or for any one of a list of values. */
  private static Query.Filter anyOf(String op, Property property, Object value) {
    // A list of exactly one value is unwrapped so that a single op is built. A list of any other
    // size becomes an or over its elements, so [a, b] gives or(op a, op b).
    if (value instanceof List) {
      List<?> values = (List<?>) value;
      if (values.size() != 1) {
        Query.Filter[] parts = values.stream().map(v -> Query.Filter.op(op, property, v)).toArray(Query.Filter[]::new);
        return Query.Filter.or(parts);
      }
      value = values.get(0);
    }
    return Query.Filter.op(op, property, value);
  }

  /** Holds exactly when the filter does not. */
  static Query.Filter negate(com.appian.data.client.api.query.Query.Filter filter) {
    // The case yields true only where the filter holds and false in every other case. Comparing it
    // with false therefore selects every row the filter does not select.
    com.appian.data.client.api.query.Query.Function holds =
        com.appian.data.client.api.query.Query.Function.caseBuilder().addCase(filter, true).defaultValue(false).build();
    return Query.Filter.op("=", holds, false);
  }

  /** The plain Java value of a filter value: typed values unwrapped, arrays and collections as lists. */
  static Object toPlain(Object value) {
    // Typed wrappers are unwrapped recursively, so a Value holding an array of Values ends up as a
    // list of plain values.
    if (value instanceof PortableTypedValue) {
      return toPlain(((PortableTypedValue) value).getValue());
    }
    if (value instanceof Value) {
      return toPlain(((Value<?>) value).getValue());
    }
    // Arrays, primitive ones included, are read through reflection so that each element is boxed
    // and made plain as well.
    if (value != null && value.getClass().isArray()) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < Array.getLength(value); i++) {
        list.add(toPlain(Array.get(value, i)));
      }
      return list;
    }
    // Collections of any kind, sets included, become lists in their iteration order, with each
    // element made plain.
    if (value instanceof Collection) {
      List<Object> list = new ArrayList<>();
      ((Collection<?>) value).forEach(v -> list.add(toPlain(v)));
      return list;
    }
    return value;
  }

  private static List<?> asList(Object value) {
    // A non-list value becomes a one-element list and null an empty list, so BETWEEN, IN and
    // NOT_IN always work on a list.
    if (value instanceof List) {
      return (List<?>) value;
    }
    return value == null ? List.of() : Arrays.asList(value);
  }
}
