/*
 * Declares a QueryParameters subtype whose setters replace the query, search term, related record
 * data and search criteria.
 */
package com.torneno.record.queryperformancemonitor.entities;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.query.QueryParameters;

public interface QueryDetailsFromParameters extends QueryParameters {
    void setQuery(Value query);

    void setSearchTerm(String searchTerm);

    void setRelatedRecordData(Value relatedRecordData);

    void setSearchCriteria(Value searchCriteria);
}
