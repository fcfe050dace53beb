/*
 * Re-sorts a page of query results by sorts that include search result values, then returns the
 * rows with their identifiers and paging info. execute adds the sort fields to a copy of the rows
 * through the augmenter and makes sure the record id field is among the sorts. It then passes the
 * augmented rows and a paging info record to the data subset invoker. The positions the invoker
 * returns are applied to the original rows, each row's related record data is then sorted, and
 * each row's id is read out.
 */
package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.core.API;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.PagingInfoConstants;
import com.torneno.core.expr.portable.cdt.SortInfoConstants;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.record.query.semanticsearch.sort.ToDataSubsetInvoker;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchPagingInfo;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchSorts;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LowLevelSearchResultsSorter {
  private final LowLevelSearchQueryResultsAugmenter searchQueryResultsAugmenter;
  private final ToDataSubsetInvoker toDataSubsetInvoker;
  private final SearchResultsRelatedRecordDataSorter relatedRecordDataSorter;

  public LowLevelSearchResultsSorter(
      LowLevelSearchQueryResultsAugmenter searchQueryResultsAugmenter,
      ToDataSubsetInvoker toDataSubsetInvoker,
      SearchResultsRelatedRecordDataSorter relatedRecordDataSorter) {
    this.searchQueryResultsAugmenter = searchQueryResultsAugmenter;
    this.toDataSubsetInvoker = toDataSubsetInvoker;
    this.relatedRecordDataSorter = relatedRecordDataSorter;
  }

  public SearchDataSubset execute(SearchQuery searchQuery,
      List<RetrievalResult> semanticSearchResults,
      List<TypedValue> queryResultData) {
    // Kept apart from the augmented copy so that the returned rows are these originals, reordered,
    // and not the copies that carry the added sort fields.
    Variant[] originalDataAsVariants = getValues(queryResultData);
    // The sorted positions are later applied to originalDataAsVariants by index, so this list has
    // to keep the same length and row order as queryResultData.
    List<TypedValue> dataAugmentedWithSortFields =
        searchQueryResultsAugmenter.execute(
            queryResultData,
            searchQuery.searchPagingInfo().sorts().getSearchResultSorts(),
            semanticSearchResults,
            ContainsSearchOperatorChecker.containsSemanticSearchOperator(searchQuery.criteria())
        );

    String idSourceFieldUuid = searchQuery.recordTypeDefinition().getRecordIdSourceField().getUuid();
    // Appends an ascending sort on the record id field unless one is already present; this paging
    // info, with the added sort, is also the one returned in the result.
    SearchPagingInfo updatedPagingInfo = processPagingInfo(searchQuery, idSourceFieldUuid);

    com.torneno.core.data.Record pagingInfoRecord = convertToRecord(updatedPagingInfo);
    Variant[] dataWithSortFieldsAsVariants = getValues(dataAugmentedWithSortFields);
    // The invoker's identifiers are 1-based row positions, so identifiers 3, 1, 2 become indices
    // 2, 0, 1.
    Integer[]  sortedIndices = getSortedIndices(dataWithSortFieldsAsVariants, pagingInfoRecord, toDataSubsetInvoker);
    // With indices 2, 0, 1 the result holds original rows 2, 0 and 1, in that order.
    Variant[] topLevelSortedData = applyPreSortedIndicesToData(originalDataAsVariants, sortedIndices);

    // Related record data inside each row is sorted separately, only after the top-level order is
    // fixed.
    Variant[] sortedDataWithRRDSorted = Arrays.stream(topLevelSortedData).map(row -> relatedRecordDataSorter.sortRelatedRecordData(row,searchQuery)).toArray(Variant[]::new);

    return buildDataSubset(sortedDataWithRRDSorted, updatedPagingInfo, idSourceFieldUuid);
  }

  private SearchPagingInfo processPagingInfo(SearchQuery searchQuery, String idSourceFieldUuid) {
    SearchPagingInfo pagingInfoRecord = searchQuery.searchPagingInfo();

    if (shouldAddPrimaryKeySort(searchQuery, idSourceFieldUuid)) {
      return addPrimaryKeySortToPagingInfo(pagingInfoRecord, idSourceFieldUuid);
    }
    return pagingInfoRecord;
  }

  // Adds the primary key as last sort to guarantee consistent ordering
  private SearchPagingInfo addPrimaryKeySortToPagingInfo(SearchPagingInfo searchPagingInfo, String idSourceFieldUuid) {
    List<SortInfo> sortInfoList = searchPagingInfo.sorts().getAllSortInfos();
    // For sorts [score descending] the list becomes [score descending, id ascending], so the id
    // only decides the order between rows that tie on every earlier sort.
    sortInfoList.add(new SortInfo(idSourceFieldUuid, true));

    return new SearchPagingInfo(
        searchPagingInfo.startIndex(),
        searchPagingInfo.batchSize(),
        new SearchSorts(sortInfoList));
  }

  private com.torneno.core.data.Record convertToRecord(SearchPagingInfo searchPagingInfo) {
    com.torneno.core.data.Record[] sortInfoRecords = getSortInfoRecords(searchPagingInfo);
    // Values are passed by position: start index, batch size, then the array of sort info records.
    return new com.torneno.core.data.Record(
        Type.getType(PagingInfoConstants.QNAME),
        new Object[]{searchPagingInfo.startIndex(), searchPagingInfo.batchSize(), sortInfoRecords}
    );
  }

  private boolean shouldAddPrimaryKeySort(SearchQuery query, String idSourceFieldUuid) {
    // Any sort on the id field, ascending or descending, counts as present, so a second id sort is
    // never added.
    return query.searchPagingInfo().sorts().getAllSortInfos().stream()
        .noneMatch(sort -> sort.getField().equals(idSourceFieldUuid));
  }

  private static com.torneno.core.data.Record[] getSortInfoRecords(SearchPagingInfo pagingInfoRecord) {
    List<SortInfo> sortInfoList = pagingInfoRecord.sorts().getAllSortInfos();

    com.torneno.core.data.Record[] sortInfoRecords = new com.torneno.core.data.Record[sortInfoList.size()];

    for (int i = 0; i < sortInfoList.size(); i++) {
      SortInfo sortInfo = sortInfoList.get(i);

      // Each sort becomes a record of field and ascending flag at the same index as in the list,
      // so the precedence of the sorts is kept.
      sortInfoRecords[i] = new com.torneno.core.data.Record(
          Type.getType(SortInfoConstants.QNAME),
          new Object[]{sortInfo.getField(), sortInfo.isAscending()});
    }

    return sortInfoRecords;
  }

  private SearchDataSubset buildDataSubset(Variant[] sortedData, SearchPagingInfo pagingInfo, String idSourceFieldUuid) {
    List<TypedValue> sortedDataAsTvs = getTypedValues(sortedData);
    // Copies the paging info it is given, which already includes any id sort added by
    // processPagingInfo.
    SearchPagingInfo updatedPagingInfo = new SearchPagingInfo(
        pagingInfo.startIndex(),
        pagingInfo.batchSize(),
        pagingInfo.sorts()
    );
    Variant[] identifiers = Arrays.stream(sortedData)
        .map(datum -> {
          // Each row value is cast to an ImmutableDictionary, and the row's identifier is its
          // value under the id source field.
          ImmutableDictionary datumAsDictionary = (ImmutableDictionary) datum.getValue();
          return new Variant(datumAsDictionary.get(idSourceFieldUuid));
        })
        .toArray(Variant[]::new);
    List<TypedValue> identifiersAsTvs = getTypedValues(identifiers);

    return new SearchDataSubset(sortedDataAsTvs, identifiersAsTvs, updatedPagingInfo);
  }

  private static Integer[]  getSortedIndices(Variant[] data, com.torneno.core.data.Record pagingInfoRecord, ToDataSubsetInvoker toDataSubsetInvoker) {
    com.torneno.core.data.Record dataSubsetRecord = toDataSubsetInvoker.invoke(data, pagingInfoRecord);
    // Only the identifiers entry of the returned record is read, and it is cast to a Variant
    // array.
    return Arrays.stream((Variant[]) dataSubsetRecord.get("identifiers"))
        .map(identifier -> identifier.intValue() - 1)
        .toArray(Integer[]::new);
  }

  private static Variant[] applyPreSortedIndicesToData(Variant[] data, Integer[] sortedIndices) {
    Variant[] sortedData = new Variant[sortedIndices.length];

    for (int i = 0; i < sortedIndices.length; i++) {
      int preSortedIndex = sortedIndices[i];
      // The result length follows sortedIndices, not data, so a row whose position is not listed
      // is left out.
      sortedData[i] = data[preSortedIndex];
    }

    return sortedData;
  }

  List<TypedValue> getTypedValues(Variant[] listOfData) {
    List<TypedValue> typedValueList = new ArrayList<>();

    if(null != listOfData) {
      for (Variant value : listOfData) {
        PortableTypedValue portableTypedValue = API.valueToTypedValue(value);
        // Converted values that are not TypedValue instances are skipped, so the list can be
        // shorter than the input.
        if( portableTypedValue instanceof TypedValue tv) {
          typedValueList.add(tv);
        }
      }
    }

    return typedValueList;
  }

  private static Variant[] getValues(List<TypedValue> listOfData) {
    // Stays null when the input list is null.
    Variant[] data = null;
    if(null != listOfData) {
      data = new Variant[listOfData.size()];
      for(int i = 0; i < listOfData.size(); i++) {
        data[i] = new Variant(API.typedValueToValue((PortableTypedValue) listOfData.get(i)));
      }
    }
    return data;
  }
}
