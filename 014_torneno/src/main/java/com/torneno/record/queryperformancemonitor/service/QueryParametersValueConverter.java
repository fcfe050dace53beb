/*
 * Converts query parameters to and from a single map value keyed by nine fixed names, so they can
 * be stored and read back. toValue wraps each plain field in a typed value and passes fields that
 * already are values through unchanged. fromValue returns a view over the stored map that reads
 * each field when its getter is called, converting string lists back to arrays with the given
 * session. The SHA-256 hash is not part of the map, so it does not survive a round trip.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.record.query.QueryParameters;

public class QueryParametersValueConverter {
    private static final String SELECTION_KEY = "selection";
    private static final String QUERY_KEY = "query";
    private static final String APPLIED_USER_FILTERS_VALUE_KEY = "appliedUserFiltersValue";
    private static final String SEARCH_TERM_KEY = "searchTerm";
    private static final String FETCH_TOTAL_COUNT_KEY = "fetchTotalCount";
    private static final String RECORD_TYPE_UUID_KEY = "recordTypeUuid";
    private static final String RELATED_RECORD_DATA_KEY = "relatedRecordData";
    private static final String SEARCHABLE_SELECTION_KEY = "searchableSelection";
    private static final String SEARCH_CRITERIA_KEY = "searchCriteria";
    /**
     * Order matters, because toValue pairs these keys with its value array by position.
     */
    private static final String[] KEYS =
            { SELECTION_KEY, QUERY_KEY, APPLIED_USER_FILTERS_VALUE_KEY, SEARCH_TERM_KEY, FETCH_TOTAL_COUNT_KEY, RECORD_TYPE_UUID_KEY, RELATED_RECORD_DATA_KEY, SEARCHABLE_SELECTION_KEY,
                    SEARCH_CRITERIA_KEY };

    public Value<ImmutableDictionary> toValue(QueryParameters queryParameters) {
        // Example: the third key, appliedUserFiltersValue, takes the third array entry. Reordering
        // either side without the other stores fields under the wrong names.
        return Type.MAP.valueOf(new ImmutableDictionary(
                KEYS,
                new Value[]{
                        Type.LIST_OF_STRING.valueOf(queryParameters.getSelection()),
                        queryParameters.getQuery(),
                        queryParameters.getAppliedUserFiltersValue(),
                        Type.STRING.valueOf(queryParameters.getSearchTerm()),
                        Type.getBooleanValue(queryParameters.isFetchTotalCount()),
                        Type.STRING.valueOf(queryParameters.getRecordTypeUuid()),
                        queryParameters.getRelatedRecordData(),
                        Type.LIST_OF_STRING.valueOf(queryParameters.getSearchableSelection()),
                        queryParameters.getSearchCriteria()
                }
        ));
    }

    public QueryParameters fromValue(Value<ImmutableDictionary> parametersValue, Session session) {
        // Both a missing argument and a value holding null give null, not an empty parameters
        // object.
        if (parametersValue == null || parametersValue.isNull()) {
            return null;
        }

        return new QueryParametersFromValue(parametersValue, session);
    }

    /**
     * Holds the dictionary and the session rather than decoded fields; each getter reads from the
     * dictionary again.
     */
    private static final class QueryParametersFromValue implements QueryParameters {
        private final ImmutableDictionary valueDictionary;
        private final Session session;

        private QueryParametersFromValue(Value<ImmutableDictionary> value, Session session) {
            this.valueDictionary = value.getValue();
            this.session = session;
        }

        @Override
        public Value getQuery() {
            return valueDictionary.get(QUERY_KEY);
        }

        @Override
        public String getRecordTypeUuid() {
            // The stored string value is turned back into a Java String through toString.
            return valueDictionary.get(RECORD_TYPE_UUID_KEY).getValue().toString();
        }

        @Override
        public String[] getSelection() {
            // Uses the session kept from fromValue to cast the stored list back to String[].
            return Type.LIST_OF_STRING.castStorage(valueDictionary.get(SELECTION_KEY), session);
        }

        @Override
        public Value getAppliedUserFiltersValue() {
            return valueDictionary.get(APPLIED_USER_FILTERS_VALUE_KEY);
        }

        @Override
        public String getSearchTerm() {
            return valueDictionary.get(SEARCH_TERM_KEY).getValue().toString();
        }

        @Override
        public boolean isFetchTotalCount() {
            // Reads the flag from the boolean value that toValue stored with getBooleanValue.
            return valueDictionary.get(FETCH_TOTAL_COUNT_KEY).booleanValue();
        }

        @Override
        public Value getRelatedRecordData() {
            return valueDictionary.get(RELATED_RECORD_DATA_KEY);
        }

        @Override
        public String[] getSearchableSelection() {
            return Type.LIST_OF_STRING.castStorage(valueDictionary.get(SEARCHABLE_SELECTION_KEY), session);
        }

        @Override
        public Value getSearchCriteria() {
            return valueDictionary.get(SEARCH_CRITERIA_KEY);
        }

        @Override
        public String getSha256Hash() {
            // KEYS has no hash entry, so parameters read back this way always report a null hash.
            return null;
        }
    }
}
