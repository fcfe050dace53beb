/*
 * Reorders the related-record lists inside a search result row so they follow sorts that name
 * search results, then does the same for related records nested inside them. The public method
 * walks the query's non-search-result projections. Each related projection first sorts its own
 * list through the injected invoker, then recurses into each nested related projection, once per
 * related record when the relationship holds a list. Each step reads the row's record map, sets
 * the entry keyed by the relationship UUID and wraps the returned map in a new Variant of the
 * row's type.
 */
package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PagingInfoConstants;
import com.torneno.core.expr.portable.cdt.SortInfoConstants;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.ComplexRecordProjection;
import com.torneno.record.query.projection.RelatedProjection;
import com.torneno.record.query.semanticsearch.sort.ToDataSubsetInvoker;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchResultsRelatedRecordDataSorter {

    /**
     * Performs the actual sort: it receives the related records as Variants plus a paging info
     * record and returns a record whose data field holds the sorted Variants.
     */
    private final ToDataSubsetInvoker toDataSubsetInvoker;

    public SearchResultsRelatedRecordDataSorter(ToDataSubsetInvoker toDataSubsetInvoker) {
        this.toDataSubsetInvoker = toDataSubsetInvoker;
    }

    /**
     * Returns the row unchanged when there are no related projections; projections that are not
     * RelatedProjection instances are skipped, and each related projection's output row is the
     * input to the next.
     */
    public Variant sortRelatedRecordData(Variant row, SearchQuery searchQuery) {
        for (ComplexRecordProjection projection : searchQuery.searchProjections().getNonSearchResultProjections()) {
            if (projection instanceof RelatedProjection) {
                RelatedProjection relatedProjection = (RelatedProjection)projection;
                row = sortRelatedRecordData(row, relatedProjection);
            }
        }
        return row;
    }

    /**
     * The current list is sorted before nested projections are visited, so the nested pass works
     * on records already in their final order and writes them back in that order.
     */
    private Variant sortRelatedRecordData(Variant row, RelatedProjection relatedProjection) {
        row = applyCurrentSortToRow(row, relatedProjection);
        return applyNestedSortsToRow(row, relatedProjection);
    }

    /**
     * Converts each SortInfo into a positional SortInfo record of field and ascending flag,
     * keeping their order; for sorts (a, ascending) and (b, descending) the result is a paging
     * info of 1, -1 and two sort records, a then b.
     */
    private Record getPagingInfoForRelatedProjection(RelatedProjection relatedProjection) {
        List<Record> sortInfoRecords = new ArrayList<>();
        for (SortInfo sortInfo : relatedProjection.getSortInfos()) {
            Record sortInfoRecord = new Record(
                    Type.getType(SortInfoConstants.QNAME),
                    new Object[]{sortInfo.getField(), sortInfo.isAscending()}
            );
            sortInfoRecords.add(sortInfoRecord);
        }

        // Values are positional: start index 1, batch size -1 (all records), then the sort records.
        return new Record(
                Type.getType(PagingInfoConstants.QNAME),
                new Object[]{
                    1,
                    -1,
                    sortInfoRecords.toArray(Record[]::new)
                }
        );
    }

    private Variant applyCurrentSortToRow(Variant row, RelatedProjection relatedProjection) {
        // Lists whose sorts all name ordinary fields are left as they are at this level; nested
        // projections are still processed afterwards.
        if (containsSearchResultSort(relatedProjection.getSortInfos())) {
            Record pagingInfoRecord = getPagingInfoForRelatedProjection(relatedProjection);
            // The row is read as a RecordMap holding the related data under the relationship UUID,
            // and the value is cast to RecordMap[] below, so a list value is expected here.
            Value relatedRecordData = ((RecordMap)row.getValue()).get(relatedProjection.getRecordRelationship().getUuid());

            // typeOf gives the element type of the list type, used to wrap each related record as
            // its own Variant for the invoker.
            Type<Object> relatedRecordDataType = relatedRecordData.getType().typeOf();
            RecordMap[] relatedRecordDataAsRecordMaps = (RecordMap[])relatedRecordData.getValue();
            Variant[] rrdAsVariant = Arrays.stream(relatedRecordDataAsRecordMaps)
                    .map(recordMap -> new Variant(relatedRecordDataType.valueOf(recordMap)))
                    .toArray(Variant[]::new);

            // All records come back in one batch because the paging info asks for batch size -1
            // from index 1.
            Record sorted = toDataSubsetInvoker.invoke(rrdAsVariant, pagingInfoRecord);
            // The sorted records sit in the data field as Variants and are unwrapped to RecordMaps
            // so they can be rebuilt with the original list type.
            RecordMap[] sortedData = Arrays.stream((Variant[])sorted.get("data"))
                    .map(item -> (RecordMap) item.getValue())
                    .toArray(RecordMap[]::new);

            row = getUpdatedRow(row, relatedProjection, relatedRecordData, sortedData);
        }

        return row;
    }

    private Variant getUpdatedRow(
            Variant row,
            RelatedProjection relatedProjection,
            Value relatedRecordData,
            RecordMap[] sortedData
    ) {
        // Reuses the original list type so the replaced entry has the same type as before.
        Value sortedRelatedRecordDataAsValue = relatedRecordData.getType().valueOf(sortedData);
        ImmutableDictionary updatedRelatedRecordDataDict;
        updatedRelatedRecordDataDict = ((RecordMap)row.getValue())
                .set(relatedProjection.getRecordRelationship().getUuid(), sortedRelatedRecordDataAsValue);
        row = new Variant(row.getType().valueOf(updatedRelatedRecordDataDict));
        return row;
    }

    /**
     * True when at least one sort names a search result; an empty list gives false.
     */
    private boolean containsSearchResultSort(List<SortInfo> sortInfos) {
        return sortInfos.stream().anyMatch(
                sortInfo -> RecordSearchResultReference.isSearchResult(sortInfo.getField())
        );
    }

    private Variant rowToVariant(RecordMap row, Type type) {
        return new Variant(type.valueOf(row));
    }

    /**
     * For each nested related projection, the value under the parent relationship UUID holds the
     * records that own the nested relationship; a list type is handled record by record, anything
     * else as one record.
     */
    private Variant applyNestedSortsToRow(Variant row, RelatedProjection relatedProjection) {
        for (ComplexRecordProjection projection : relatedProjection.getNestedProjections()) {
            if (projection instanceof RelatedProjection) {
                RelatedProjection nestedRelatedProjection = (RelatedProjection)projection;

                Value nestedRecords = ((RecordMap)row.getValue()).get(relatedProjection.getRecordRelationship().getUuid());

                if (nestedRecords.getType().isListType()) {
                    row = updateMultipleRecords(
                            row, relatedProjection, nestedRelatedProjection, nestedRecords
                    );
                } else {
                    row = updateSingleRecord(
                            row, relatedProjection, nestedRelatedProjection, nestedRecords
                    );
                }
            }
        }

        return row;
    }

    private Variant updateSingleRecord(
            Variant row, RelatedProjection relatedProjection,
            RelatedProjection nestedRelatedProjection,
            Value nestedRecords
    ) {
        // The single related record is treated as a row of its own and sorted recursively with the
        // nested projection.
        Variant nestedRow = new Variant(nestedRecords);
        Variant updatedRow = sortRelatedRecordData(nestedRow, nestedRelatedProjection);
        Value updatedRowAsValue = updatedRow.getType().valueOf(updatedRow.getValue());

        RecordMap updatedRowAsRecordMap = ((RecordMap)row.getValue())
                .set(relatedProjection.getRecordRelationship().getUuid(),updatedRowAsValue);
        row = new Variant(row.getType().valueOf(updatedRowAsRecordMap));
        return row;
    }

    private Variant updateMultipleRecords(
            Variant row,
            RelatedProjection relatedProjection,
            RelatedProjection nestedRelatedProjection,
            Value nestedRecords
    ) {
        // Element type of the list, used to wrap each record map as a Variant row before the
        // recursive call.
        Type typeOfSingleRow = nestedRecords.getType().typeOf();

        RecordMap[] recordMaps = (RecordMap[])nestedRecords.getValue();
        // Each record is sorted independently and keeps its position, so the order set by the
        // earlier current-level sort is preserved.
        Variant[] nestedRows = Arrays.stream(recordMaps)
                .map(rowAsRecordMap -> rowToVariant(rowAsRecordMap, typeOfSingleRow))
                .map(rowAsVariant -> sortRelatedRecordData(rowAsVariant, nestedRelatedProjection))
                .toArray(Variant[]::new);

        RecordMap[] updatedRowsAsRecordMaps = Arrays.stream(nestedRows)
                .map(Value::getValue)
                .map(RecordMap.class::cast)
                .toArray(RecordMap[]::new);

        // Rebuilt with the original list type and stored back under the same relationship UUID.
        Value updatedRowsAsValue = nestedRecords.getType().valueOf(updatedRowsAsRecordMaps);

        RecordMap updatedRowAsRecordMap = ((RecordMap)row.getValue())
                .set(relatedProjection.getRecordRelationship().getUuid(), updatedRowsAsValue);

        row = new Variant(row.getType().valueOf(updatedRowAsRecordMap));

        return row;
    }
}
