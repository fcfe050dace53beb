/*
 * Runs semantic search over the record query layer and over the lower layer that works on complex
 * synced record queries. Each test first adds texts tagged with a record type, field and record
 * identifier to the semantic search client. It then checks that a search filter is turned into an
 * "in" filter on the identifiers of the matching records. Both layers are expected to find the
 * same records for the term "red".
 */
package com.torneno.record.query;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.projection.BaseProjection;
import com.torneno.record.query.semanticsearchlowerlevel.LowLevelSearchFilterTransformer;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.record.query.semanticsearchlowerlevel.typeconverters.AdsQueryToSearchQueryConverter;
import com.torneno.record.query.semanticsearchlowerlevel.typeconverters.SearchQueryToAdsQueryConverter;
import com.torneno.record.query.service.RecordQueryValidationService;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.LogicalOperator;
import com.torneno.documentChat.api.RecordsSemanticSearchClient;
import com.torneno.record.Steps;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryFilterTransformer;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryFilterTransformer.QueryAndSearchResults;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryParams;
import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.PagingInfo;
import com.torneno.type.cdt.value.QueryFilter;
import com.torneno.type.cdt.value.RecordQuery;

/** Job 26: semantic search, in both layers, through the knowledge-base retrieval client. */
class SemanticSearchTest {
  /**
   * Builds a record query whose logical expression holds a single "search" filter on the type's
   * name field.
   */
  static SemanticSearchQueryParams searchFor(QuerySteps.TypeWithFields t, String term) {
    QueryFilter search = new QueryFilter();
    search.setField(t.nameField);
    search.setOperator("search");
    search.setValue(Type.STRING.valueOf(term));
    LogicalExpression and = new LogicalExpression();
    and.setOperator(LogicalOperator.AND);
    and.setLogicalExpressionOrFilterOrSearch(List.of(search));
    PagingInfo paging = new PagingInfo();
    // Paging starts at index 1 with a batch of 10, far more than the three texts added per type.
    paging.setStartIndex(1);
    paging.setBatchSize(10);
    RecordQuery query = new RecordQuery();
    query.setPagingInfo(paging);
    query.setLogicalExpression(and);
    // The params select the id and name fields and name the id field, which the rewritten query
    // filters on.
    return new SemanticSearchQueryParams(new String[] {t.idField, t.nameField}, query, t.idField);
  }

  /**
   * Runs the upper-layer transformer as admin with a fresh top-level script context, and returns
   * both the rewritten query and the raw search results.
   */
  static QueryAndSearchResults run(QuerySteps.TypeWithFields t, String term) throws Exception {
    return Steps.asAdmin(() -> bean(SemanticSearchQueryFilterTransformer.class).getSearchResultsAndUpdateQuery(
        searchFor(t, term), t.uuid, AppianScriptContextBuilder.init().buildTop()));
  }

  /** Texts of three records of the type, and one of another type, in the knowledge base. */
  static QuerySteps.TypeWithFields typeWithTexts() throws Exception {
    QuerySteps.TypeWithFields t = QuerySteps.typeWithFields();
    RecordsSemanticSearchClient client = bean(RecordsSemanticSearchClient.class);
    // Each text is stored with metadata naming the record type, the field and the record
    // identifier, and search results are mapped back to records through that metadata.
    client.add("red bicycle for kids", Map.of("recordTypeUuid", t.uuid, "recordFieldUuid", t.nameField, "recordIdentifier", "1"));
    client.add("blue car", Map.of("recordTypeUuid", t.uuid, "recordFieldUuid", t.nameField, "recordIdentifier", "2"));
    client.add("red car", Map.of("recordTypeUuid", t.uuid, "recordFieldUuid", t.nameField, "recordIdentifier", "3"));
    // This text matches "red" exactly but is tagged with another record type uuid, so a search
    // scoped to t must not return it.
    client.add("red", Map.of("recordTypeUuid", "another-type", "recordFieldUuid", t.nameField, "recordIdentifier", "4"));
    return t;
  }

  /** The upper layer: a search filter of a record query becomes an "in" filter on the matching record ids. */
  @Test
  void searchFilterBecomesFilterOnMatchingRecordIds() throws Exception {
    QuerySteps.TypeWithFields t = typeWithTexts();

    QueryAndSearchResults results = run(t, "red");
    // Only records 1 and 3 match "red" within this type: "blue car" does not, and record 4 belongs
    // to another type.
    assertEquals(2, results.semanticSearchResults().size());
    // The rewritten query's first entry in its logical expression is read as the filter that
    // replaced the search filter.
    QueryFilter ids = (QueryFilter) new RecordQuery(results.query()).getLogicalExpression().getLogicalExpressionOrFilterOrSearch().get(0);
    assertEquals(t.idField, ids.getField());
    assertEquals("in", ids.getOperator());
    Object[] found = (Object[]) ids.getValue().getValue();
    // The found ids are sorted before comparing, because the test does not rely on the order of
    // the search results.
    java.util.Arrays.sort(found);
    assertArrayEquals(new Object[] {1, 3}, found);

    // A search term of only spaces makes the transformer throw.
    assertThrows(RuntimeException.class, () -> run(t, "  "));
  }

  /** The lower layer: a complex query's search filter is run, and the query for the data service filters on the ids found. */
  @Test
  void lowerLayerRewritesComplexQueries() throws Exception {
    QuerySteps.TypeWithFields t = typeWithTexts();
    // The record type definition is read as admin, and the complex query needs it for its
    // projection and criteria.
    SupportsReadOnlyReplicatedRecordType type = Steps.asAdmin(() -> bean(ReplicatedRecordTypeLookup.class).getByUuid_readOnly(t.uuid));
    // The complex query projects only the id field, and its criteria is a single SEARCH filter for
    // "red" on the name field.
    ComplexSyncedRecordQuery query = ComplexQueryTest.builder().setRecordTypeDefinition(type)
        .setProjections(List.of(new BaseProjection(t.idField, type))).setProjectionsCount(1)
        .setCriteria(new Filter<>(t.nameField, FilterOperator.SEARCH, new TypedValue(AppianTypeLong.STRING, "red"))).build();
    // The complex query is first converted to a SearchQuery, the form the lower-layer transformer
    // accepts.
    SearchQuery searchQuery = bean(AdsQueryToSearchQueryConverter.class).from(query);
    LowLevelSearchFilterTransformer.QueryAndSearchResults rewritten = Steps.asAdmin(
        () -> bean(LowLevelSearchFilterTransformer.class).getSearchResultsAndUpdateQuery(searchQuery));
    assertEquals(2, rewritten.semanticSearchResults().size());
    // The rewritten search query is turned back into a complex query for the data service, with
    // the original query as the base.
    ComplexSyncedRecordQuery delegate = (ComplexSyncedRecordQuery) bean(SearchQueryToAdsQueryConverter.class)
        .getQueryForDelegate(query, rewritten.query(), bean(RecordQueryValidationService.class));
    Filter<?> ids = (Filter<?>) delegate.getCriteria();
    assertEquals(t.idField, ids.getField());
    assertEquals(FilterOperator.IN, ids.getOperator());
    // Here the ids come out in the order 1, 3 and are compared unsorted, as their string form.
    assertEquals("[1, 3]", java.util.Arrays.toString((Object[]) ((TypedValue) ids.getValue()).getValue()));
  }
}
