/*
 * Holds a copy of a query's parameters: the constructor reads nine values from a QueryParameters,
 * and four of them (query, search term, related record data and search criteria) can be replaced
 * afterward through the overridden setters. equals compares all nine values. The fields themselves
 * are inherited from AbstractQueryParameters.
 */
package com.torneno.record.queryperformancemonitor.entities;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.query.AbstractQueryParameters;
import com.torneno.record.query.QueryParameters;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Objects;

public class RecordQueryDetailsFromParameters extends AbstractQueryParameters implements QueryDetailsFromParameters {

    /**
     * Stores exactly what each getter returns, so this object shares any mutable value those
     * getters hand out. A null queryParameters throws NullPointerException on the first getter
     * call.
     */
    public RecordQueryDetailsFromParameters(QueryParameters queryParameters) {
        this.selection = queryParameters.getSelection();
        this.query = queryParameters.getQuery();
        this.appliedUserFiltersValue = queryParameters.getAppliedUserFiltersValue();
        this.searchTerm = queryParameters.getSearchTerm();
        this.fetchTotalCount = queryParameters.isFetchTotalCount();
        this.recordTypeUuid = queryParameters.getRecordTypeUuid();
        this.relatedRecordData = queryParameters.getRelatedRecordData();
        this.searchableSelection = queryParameters.getSearchableSelection();
        this.searchCriteria = queryParameters.getSearchCriteria();
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Value is immutable")
    @Override
    public void setQuery(Value query) {
        this.query = query;
    }

    @Override
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Value is immutable")
    @Override
    public void setRelatedRecordData(Value relatedRecordData) {
        this.relatedRecordData = relatedRecordData;
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Value is immutable")
    @Override
    public void setSearchCriteria(Value searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires an exact class match, so a subclass instance never equals an instance of this
        // class, even when every field is identical.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final RecordQueryDetailsFromParameters that = (RecordQueryDetailsFromParameters) obj;
        // selection and searchableSelection are arrays, so Arrays.equals compares them element by
        // element. The other seven values go through Objects.equals, which also treats two nulls
        // as equal.
        return Arrays.equals(this.selection, that.selection) &&
                Objects.equals(this.query, that.query) &&
                Objects.equals(this.appliedUserFiltersValue, that.appliedUserFiltersValue) &&
                Objects.equals(this.searchTerm, that.searchTerm) &&
                Objects.equals(this.fetchTotalCount, that.fetchTotalCount) &&
                Objects.equals(this.recordTypeUuid, that.recordTypeUuid) &&
                Objects.equals(this.relatedRecordData, that.relatedRecordData) && Arrays.equals(this.searchableSelection, that.searchableSelection) &&
                Objects.equals(this.searchCriteria, that.searchCriteria);
    }


    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
