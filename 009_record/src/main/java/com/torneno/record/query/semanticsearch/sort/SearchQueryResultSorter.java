/*
 * Orders semantic search query rows by the query's sort constraints and packages them as a
 * DataSubset record. execute first has SearchQueryResultsAugmenter inject the fields that
 * search-result sorts need. It then builds the paging info, optionally appending a primary-key
 * sort. ToDataSubsetInvoker sorts the augmented rows, and the 1-based identifiers it returns
 * become positions into the original, unaugmented rows. The returned record holds the paging
 * info's start index and batch size, sort fields rewritten to stored form, the total count, the
 * sorted rows, and each row's primary-key value.
 */
package com.torneno.record.query.semanticsearch.sort;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.PagingInfoConstants;
import com.torneno.core.expr.portable.cdt.SortInfoConstants;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.semanticsearch.SearchRecordTypeFetcher;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryParams;
import com.torneno.record.query.semanticsearch.queryresulthydration.SearchQueryResultsAugmenter;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.type.cdt.value.RecordQuery;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

public class SearchQueryResultSorter {
  private final SearchRecordTypeFetcher searchRecordTypeFetcher;
  private final SearchQueryResultsAugmenter searchQueryResultsAugmenter;
  private final ToDataSubsetInvoker toDataSubsetInvoker;

  public SearchQueryResultSorter(
      SearchRecordTypeFetcher searchRecordTypeFetcher,
      SearchQueryResultsAugmenter searchQueryResultsAugmenter,
      ToDataSubsetInvoker toDataSubsetInvoker) {
    this.searchRecordTypeFetcher = searchRecordTypeFetcher;
    this.searchQueryResultsAugmenter = searchQueryResultsAugmenter;
    this.toDataSubsetInvoker = toDataSubsetInvoker;
  }

  public com.torneno.core.data.Record execute(
      SemanticSearchQueryParams semanticSearchQueryParams,
      List<RetrievalResult> semanticSearchResults,
      Variant[] queryResultData,
      BiFunction<RecordQuery, SupportsReadOnlyReplicatedRecordType, Boolean> shouldAddPrimaryKeySortFcn,
      String baseRecordTypeUuid,
      Integer totalCount,
      AppianScriptContext context
  ) {
    // We need to ensure that all data is injected with the necessary fields as specified by the sort constraints.
    Variant[] dataAugmentedWithSortFields = searchQueryResultsAugmenter.execute(
        queryResultData,
        semanticSearchQueryParams.getProcessedQuerySorts().getSearchResultSorts(),
        semanticSearchResults,
        context
    );

    // The record type supplies the id source field UUID. That UUID serves both as the extra sort
    // field and as the key read from each row for the identifiers.
    SupportsReadOnlyReplicatedRecordType recordType = searchRecordTypeFetcher.getRecordType(baseRecordTypeUuid);
    String idSourceFieldUuid = recordType.getRecordIdSourceField().getUuid();
    com.torneno.core.data.Record pagingInfoRecord = getUpdatedPagingInfoRecord(
        semanticSearchQueryParams,
        shouldAddPrimaryKeySortFcn,
        recordType,
        idSourceFieldUuid
    );

    // Apply a preliminary sort to match the sort order prescribed by the expression constraints.
    Integer[] sortedIndices = getSortedIndices(dataAugmentedWithSortFields, pagingInfoRecord);
    // Indices computed on the augmented array are applied to queryResultData. This requires the
    // augmenter to keep rows in the same order and count, and the returned rows do not contain the
    // injected sort fields.
    Variant[] sortedData = applyPreSortedIndicesToData(queryResultData, sortedIndices);
    return buildSortedQueryResults(baseRecordTypeUuid, pagingInfoRecord, sortedData, idSourceFieldUuid, totalCount);
  }

  /**
   * For the purpose of making semantic search results consistent with non-search queries,
   * we add a sort on the primary key of the record type when the given function asks for it.
   * That way, the final sort of the query results will always match the expression constraints.
   */
  private com.torneno.core.data.Record getUpdatedPagingInfoRecord(
      SemanticSearchQueryParams semanticSearchQueryParams,
      BiFunction<RecordQuery, SupportsReadOnlyReplicatedRecordType, Boolean> shouldAddPrimaryKeySortFcn,
      SupportsReadOnlyReplicatedRecordType recordType,
      String idSourceFieldUuid
  ) {
    // The paging info is read straight from the query's value dictionary under "pagingInfo" and
    // cast to a Record.
    com.torneno.core.data.Record pagingInfoRecord = (com.torneno.core.data.Record)
        ((com.torneno.core.data.Record) semanticSearchQueryParams.getQuery().getValue()).get("pagingInfo");
    RecordQuery recordQuery = new RecordQuery(semanticSearchQueryParams.getQuery());
    // The caller's function decides, from the query and the record type, whether the primary-key
    // sort is added. Otherwise the query's paging info is used unchanged.
    if (shouldAddPrimaryKeySortFcn.apply(recordQuery, recordType)) {
      pagingInfoRecord = addPrimaryKeySortToPagingInfo(pagingInfoRecord, idSourceFieldUuid);
    }
    return pagingInfoRecord;
  }

  private com.torneno.core.data.Record addPrimaryKeySortToPagingInfo(
      com.torneno.core.data.Record pagingInfoRecord,
      String idSourceFieldUuid) {
    com.torneno.core.data.Record[] oldSorts = (com.torneno.core.data.Record[]) pagingInfoRecord.get("sort");
    // copyOf grows the sort array by one slot, so the primary-key sort follows every existing
    // sort. For example, two sorts become three, with the new one at index 2. Its second value is
    // true.
    com.torneno.core.data.Record[] updatedSorts = Arrays.copyOf(oldSorts, oldSorts.length + 1);
    updatedSorts[oldSorts.length] = new com.torneno.core.data.Record(
        Type.getType(SortInfoConstants.QNAME),
        new Object[]{idSourceFieldUuid, Boolean.TRUE}
    );
    // A new paging-info record is built instead of modifying the query's record. startIndex and
    // batchSize are copied over.
    return new com.torneno.core.data.Record(
        Type.getType(PagingInfoConstants.QNAME),
        new Object[]{
            pagingInfoRecord.get("startIndex"),
            pagingInfoRecord.get("batchSize"),
            updatedSorts
        }
    );
  }

  private Integer[] getSortedIndices(Variant[] data, com.torneno.core.data.Record pagingInfoRecord) {
    com.torneno.core.data.Record dataSubsetRecord = toDataSubsetInvoker.invoke(data, pagingInfoRecord);
    // The identifiers are treated as 1-based positions into data. Example: [3, 1, 2] becomes
    // indices [2, 0, 1].
    return Arrays.stream((Variant[])dataSubsetRecord.get("identifiers"))
        .map(identifier -> identifier.intValue() - 1)
        .toArray(Integer[]::new);
  }

  private Variant[] applyPreSortedIndicesToData(Variant[] data, Integer[] sortedIndices) {
    // Output length follows the number of identifiers, not the length of data.
    Variant[] sortedData = new Variant[sortedIndices.length];
    for (int i = 0; i < sortedIndices.length; i++) {
      int preSortedIndex = sortedIndices[i];
      sortedData[i] = data[preSortedIndex];
    }
    return sortedData;
  }

  private static com.torneno.core.data.Record buildSortedQueryResults(
      String baseRecordTypeUuid,
      com.torneno.core.data.Record pagingInfoRecord,
      Variant[] sortedData,
      String idSourceFieldUuid,
      Integer totalCount
  ) {
    // Each sort's field is replaced with its stored form, so the returned paging sorts describe
    // the fields in stored rather than query-info form.
    com.torneno.core.data.Record[] updatedSortInfos = Arrays.stream((com.torneno.core.data.Record[])
            pagingInfoRecord.getValue("sort").getValue())
        .map(
            sortInfo -> {
              String field = ((String) sortInfo.getValue("field").getValue());
              String storedForm = storedFormFromQueryInfo(field, baseRecordTypeUuid, true);
              return sortInfo.set("field", Type.STRING.valueOf(storedForm));
            }
        )
        .toArray(com.torneno.core.data.Record[]::new);
    Integer startIndex = (Integer) pagingInfoRecord.get("startIndex");
    Integer batchSize = (Integer) pagingInfoRecord.get("batchSize");
    // Each row must hold an ImmutableDictionary. Its value under the id source field UUID becomes
    // that row's identifier, in sorted order.
    Variant[] identifiers = Arrays.stream(sortedData)
        .map(datum -> new Variant(((ImmutableDictionary) datum.getValue()).get(idSourceFieldUuid)))
        .toArray(Variant[]::new);
    // Values are positional and follow the DataSubset field order: startIndex, batchSize, sort,
    // totalCount, data, identifiers.
    return new com.torneno.core.data.Record(
        Type.getType(DataSubset.QNAME),
        new Object[]{
            startIndex,
            batchSize,
            updatedSortInfos,
            totalCount,
            sortedData,
            identifiers
        }
    );
  }

  /**
   * @return Storage form from query info
   */
  private static String storedFormFromQueryInfo(String queryInfo, String recordTypeUuid, boolean isSyncedRecord) {
    // A null field stays null. Search-result fields use the local format; all other fields are
    // resolved by RecordFieldData.
    if (queryInfo == null) {
      return null;
    } else if (RecordSearchResultReference.isSearchResult(queryInfo)) {
      return getSearchResultStoredFormFromQueryInfo(queryInfo);
    } else {
      return RecordFieldData.getStoredFormFromQueryInfo(recordTypeUuid, queryInfo, isSyncedRecord);
    }
  }

  /**
   * @return Storage form from query info for a search result field
   */
  private static String getSearchResultStoredFormFromQueryInfo(String queryInfo) {
    // Every "searchResults/" occurrence is removed, the prefix is prepended, and the result is
    // wrapped as #"…". Example: "searchResults/x" becomes #" + prefix + x + ".
    return "#\"" + LiteralObjectReference.RECORD_SEARCH_RESULTS_PREFIX + queryInfo.replace("searchResults/", "") + "\"";
  }
}
