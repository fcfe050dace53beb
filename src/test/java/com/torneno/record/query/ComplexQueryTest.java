/*
 * Checks the complex synced record query builder and the query pieces around it. It covers how
 * projections take their types from the record type and how blank searches are dropped from the
 * criteria. It also covers which malformed queries make build() fail, how selection nodes respect
 * field security and query-time custom fields, and how aggregation filter field references are
 * validated and converted. Every test creates a new synced record type through QuerySteps, looks
 * it up read-only as the administrator, and starts from a new builder.
 */
package com.torneno.record.query;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.torneno.common.query.AggregationFunction;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.common.query.Search;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.Steps;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.query.builders.ComplexRecordQueryBuilder;
import com.torneno.record.query.projection.BaseProjection;
import com.torneno.record.query.projection.GroupingAggregation;
import com.torneno.record.query.projection.MeasurementAggregation;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.AggregationFilterTargetType;
import com.torneno.record.query.selection.QuerySelectionNode;
import com.torneno.record.query.validation.QueryFilterFieldValidationException;
import com.torneno.record.query.validation.QueryFilterFieldValidator;
import com.torneno.record.query.validation.QueryFilterValueValidationException;
import com.torneno.record.query.validation.QueryTimeCustomFieldFilterFieldValidator;
import com.torneno.record.queryrecordconversion.QueryRecordConversionServices;
import com.torneno.record.queryrecordconversion.QueryRecordExprTreeConversionParams;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.type.cdt.value.AggregationFilter;
import com.torneno.type.cdt.value.QueryFilter;
import com.torneno.record.query.selection.QuerySelectionNodeFactory;
import com.torneno.record.query.service.RecordQueryValidationService;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityService;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.SyncedUserRecordServiceImpl;
import com.torneno.suiteapi.common.paging.SortInfo;

/** Job 25: complex queries built over a record type, with their projections, criteria and sorts validated, and selection trees. */
class ComplexQueryTest {
  /**
   * A new builder is made on every call, so sorts and criteria added in one check never carry over
   * into the next.
   */
  static ComplexRecordQueryBuilder builder() {
    return ComplexSyncedRecordQuery.builder(bean(RecordQueryValidationService.class),
        bean(SupportsReplicatedRecordTypeResolverFactory.class).get(), new SyncedUserRecordServiceImpl());
  }

  /** Selections and an aggregation: the field types come from the record type, and empty criteria fall away. */
  @Test
  void buildsProjectionsAndNormalizesCriteria() throws Exception {
    QuerySteps.TypeWithFields t = QuerySteps.typeWithFields();
    SupportsReadOnlyReplicatedRecordType type = Steps.asAdmin(() -> bean(ReplicatedRecordTypeLookup.class).getByUuid_readOnly(t.uuid));
    Filter<Integer> bigOrders = new Filter<>(t.amountField, FilterOperator.GREATER_THAN, 5);
    // The AND holds one real filter and one search whose text is blank, so normalization has
    // something to remove.
    ComplexRecordQueryBuilder builder = builder().setRecordTypeDefinition(type)
        .setProjections(List.of(new BaseProjection(t.idField, type), new BaseProjection(t.nameField, type)))
        .setProjectionsCount(2)
        .setCriteria(new LogicalExpression<>(LogicalOperator.AND, bigOrders, new Search<>("  ")));
    builder.addSortInfo(new SortInfo(t.nameField, true));
    ComplexSyncedRecordQuery query = builder.build();
    // Once the blank search is dropped, the AND has one child left and collapses to that very
    // filter instance, which is why assertSame is used.
    assertSame(bigOrders, query.getCriteria());
    // Projection 1 is the name field, whose STRING type comes from the record type and not from
    // the projection object.
    assertEquals(Type.STRING, query.getProjections().get(1).getProjectionType());
    // The id field is among the projections, and it is the field that QuerySteps marks as record
    // id.
    assertTrue(query.isRecordIdInProjection());
    assertTrue(query.hasSelection());
    assertFalse(query.hasAggregation());

    // The measurement names its source type INTEGER, and AVG is still expected to yield DOUBLE.
    ComplexSyncedRecordQuery totals = builder().setRecordTypeDefinition(type)
        .setProjections(List.of(new MeasurementAggregation(t.amountField, Type.INTEGER.getQName().toString(),
            AggregationFunction.AVG, "average"))).setProjectionsCount(1)
        .setCriteria(new LogicalExpression<>(LogicalOperator.OR, new Search<>(""))).build();
    // An OR whose only child is an empty search normalizes to no criteria at all, so the getter
    // returns null.
    assertNull(totals.getCriteria());
    assertTrue(totals.isAggregationQueryWithoutGroupings());
    assertEquals(Type.DOUBLE, totals.getProjections().get(0).getProjectionType());
    // Once a grouping is present next to the COUNT, the query no longer counts as an aggregation
    // without groupings.
    assertFalse(builder().setRecordTypeDefinition(type).setProjections(List.of(
        new GroupingAggregation(t.nameField, Type.STRING, "byName"),
        new MeasurementAggregation(t.amountField, Type.INTEGER.getQName().toString(), AggregationFunction.COUNT, "n")))
        .setProjectionsCount(2).build().isAggregationQueryWithoutGroupings());
  }

  /** A query needs its record type, sorts need distinct non-blank fields, and logical expressions need an operator. */
  @Test
  void rejectsInvalidQueries() throws Exception {
    QuerySteps.TypeWithFields t = QuerySteps.typeWithFields();
    SupportsReadOnlyReplicatedRecordType type = Steps.asAdmin(() -> bean(ReplicatedRecordTypeLookup.class).getByUuid_readOnly(t.uuid));
    // Building with no record type definition fails with IllegalStateException, before any other
    // check.
    assertThrows(IllegalStateException.class, () -> builder().build());
    ComplexRecordQueryBuilder twice = builder().setRecordTypeDefinition(type);
    // Sorting the same field twice, in either direction, is rejected when build() runs, not when
    // the sort is added.
    twice.addSortInfos(List.of(new SortInfo(t.nameField, true), new SortInfo(t.nameField, false)));
    assertThrows(RuntimeException.class, twice::build);
    ComplexRecordQueryBuilder blank = builder().setRecordTypeDefinition(type);
    // A sort field that is only whitespace is rejected too.
    blank.addSortInfo(new SortInfo(" ", true));
    assertThrows(RuntimeException.class, blank::build);
    // A logical expression whose operator is null makes build() fail, even though its single
    // filter is valid.
    assertThrows(RuntimeException.class, () -> builder().setRecordTypeDefinition(type)
        .setCriteria(new LogicalExpression<>(null, new Filter<>(t.amountField, FilterOperator.EQUALS, 1))).build());
  }

  /** Selection trees: a field of the record type, a field hidden by field security, and a query-time custom field. */
  @Test
  void selectionNodesFollowFieldSecurityAndCustomFields() throws Exception {
    // The membership expression "false" hides the name field from everyone. The label field
    // defaults a null amount to 0 through the stored field reference.
    QuerySteps.TypeWithFields t = QuerySteps.typeWithFields("false",
        made -> "sys!customFieldDefaultValue(value: " + made.ref(made.amountField) + ", default: 0)");
    // idField is "id" followed by the suffix, so substring(2) recovers the suffix; for example
    // "id0123456789" gives "label0123456789", the custom field's uuid.
    String label = "label" + t.idField.substring(2);
    // Everything runs in one admin callable, which must return a value, hence the null at its end.
    Steps.asAdmin(() -> {
      SupportsReadOnlyReplicatedRecordType type = bean(ReplicatedRecordTypeLookup.class).getByUuid_readOnly(t.uuid);
      QuerySelectionNodeFactory factory = bean(QuerySelectionNodeFactory.class);
      FieldSecurityService security = bean(FieldSecurityServiceFactory.class).get();
      QuerySelectionNode amount = factory.create(t.amountField, type,
          bean(SupportsReplicatedRecordTypeResolverFactory.class).get(), security).orElseThrow();
      assertTrue(amount.isBaseRecordField());
      assertEquals(t.amountField, amount.getValue());
      // A field hidden by field security yields an empty Optional instead of a node.
      assertTrue(factory.create(t.nameField, type, bean(SupportsReplicatedRecordTypeResolverFactory.class).get(), security)
          .isEmpty());
      // A query-time custom field also yields a node, and its value is the custom field's uuid.
      QuerySelectionNode custom = factory.create(label, type,
          bean(SupportsReplicatedRecordTypeResolverFactory.class).get(), security).orElseThrow();
      assertEquals(label, custom.getValue());
      return null;
    });
  }

  /**
   * Builds one base-record aggregation filter holding an AND over a single ">" comparison of the
   * given field reference and value. The filter target is the fixed string "target".
   */
  static List<AggregationFilter> amountAbove(String fieldRef, Value<?> value) {
    QueryFilter filter = new QueryFilter();
    filter.setField(fieldRef);
    filter.setOperator(">");
    filter.setValue(value);
    com.torneno.type.cdt.value.LogicalExpression filters = new com.torneno.type.cdt.value.LogicalExpression();
    filters.setOperator(com.torneno.core.expr.portable.cdt.LogicalOperator.AND);
    filters.setLogicalExpressionOrFilterOrSearch(List.of(filter));
    AggregationFilter aggregationFilter = new AggregationFilter();
    aggregationFilter.setFilterTargetType(AggregationFilterTargetType.BASE_RECORD);
    aggregationFilter.setFilterTarget(Type.STRING.valueOf("target"));
    aggregationFilter.setFilters(filters);
    return List.of(aggregationFilter);
  }

  /** Aggregation filters: field references become query infos once the field and the value are checked. */
  @Test
  void aggregationFiltersAreValidatedAndConverted() throws Exception {
    // The custom field's expression is the constant "total", and the field serves only as the
    // context that the validator is built around.
    QuerySteps.TypeWithFields t = QuerySteps.typeWithFields(null, made -> "\"total\"");
    ReadOnlyRecordSourceField total = Steps.asAdmin(() -> bean(ReplicatedRecordTypeLookup.class).getByUuid_readOnly(t.uuid))
        .getReadOnlyRecordFieldByUuid("label" + t.idField.substring(2)).orElseThrow();
    QueryAggregationFilterFieldConverter converter = bean(QueryAggregationFilterFieldConverter.class);
    QueryFilterFieldValidator validator = new QueryTimeCustomFieldFilterFieldValidator(t.uuid, "total",
        bean(QueryRecordConversionServices.class), new QueryRecordExprTreeConversionParams(total, 0,
            bean(SupportsReplicatedRecordTypeResolverFactory.class).get(), false));
    AppianScriptContext context = AppianScriptContextBuilder.init().buildTop();
    List<AggregationFilter> converted = Steps.asAdmin(() -> converter.convertReferencesToQueryInfo(validator,
        amountAbove(t.ref(t.amountField), Type.INTEGER.valueOf(5)), context));
    QueryFilter filter = (QueryFilter) converted.get(0).getFilters().getLogicalExpressionOrFilterOrSearch().get(0);
    assertEquals(t.amountField, filter.getField());
    // The string "a" compared against an integer field fails the value check.
    assertThrows(QueryFilterValueValidationException.class, () -> Steps.asAdmin(() -> converter.convertReferencesToQueryInfo(
        validator, amountAbove(t.ref(t.amountField), Type.STRING.valueOf("a")), context)));
    // A reference that points at a different record type fails the field check instead.
    assertThrows(QueryFilterFieldValidationException.class, () -> Steps.asAdmin(() -> converter.convertReferencesToQueryInfo(
        validator, amountAbove("#\"urn:torneno:record-field:v1:another-type/x\"", Type.INTEGER.valueOf(5)), context)));
  }
}
