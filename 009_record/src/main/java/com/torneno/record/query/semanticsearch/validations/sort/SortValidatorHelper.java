/*
 * Supplies the sort validators with the search-result sorts of a query by wrapping the paging
 * info's sort in a new ProcessedQuerySorts on each call and returning that object's search-result
 * sorts, so no state is kept between calls.
 */
package com.torneno.record.query.semanticsearch.validations.sort;

import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.semanticsearch.sort.ProcessedQuerySorts;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidatorData;

import java.util.List;

public class SortValidatorHelper {

    public List<RecordSearchResultReference> getSearchResultSorts(SemanticSearchValidatorData semanticSearchValidatorData) {
        return new ProcessedQuerySorts(semanticSearchValidatorData.recordQuery().getPagingInfo().getSort()).getSearchResultSorts();
    }
}
