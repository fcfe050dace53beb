package com.torneno.record.data;

import com.torneno.common.query.Query;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.system.ListView;
import com.torneno.type.system.ListViewItem;

import java.util.Map;

public interface ListViewDataSource<I, T> {
    /**
     * Retrieves record data for the given {@code RecordTypeWithFacets} and {@code Query}.
     */
    ListView<I, T> getDataForListViewExpression(RecordTypeWithFacets recordType,
            Query<T> query);

    /**
     * Retrieves and formats 1 ListView Item for the {@code RecordTypeWithDefaultFilters} and {@code id}.
     */
    ListViewItem getDataForRecord(RecordTypeWithDefaultFilters recordType, I id)
            throws ObjectNotFoundException;

    /**
     * Retrieves only the title for the given {@code RecordTypeWithFacets} and {@code id}.
     */
    String getTitleForRecord(RecordTypeWithFacets recordType, TypedValue id)
            throws ObjectNotFoundException;

    /**
     * Retrieves the record titles for the given {@code recordType} and {@code ids} The format of the titles returned
     * varies depending on the record type's layout.
     *
     * @param recordType the record type
     * @param ids        the ids for which to fetch record titles
     * @return a map of the retrieved record titles
     */
    Map<Object, String> getRecordTitles(RecordTypeWithFacets recordType, TypedValue ids);

    /**
     * Narrows the given query with a search on searchStrQuery and returns feed-style list view
     * items for the matching records.
     */
    ListView<I, T> searchFeedStyleRecordsByName(
            RecordTypeWithFacets recordType,
            String searchStrQuery,
            Query<T> query);

    /**
     * For grid layouts, returns title strings paired with record identifiers instead of full list
     * view items.
     */
    DataSubset<TypedValue, TypedValue> searchGridStyleRecordsByName(
            RecordTypeWithFacets recordType,
            String searchStrQuery,
            Query<T> query);
}
