/*
 * Converts a related-record query into a SearchQuery value that later checks can inspect. It
 * copies the record type, rebuilds the criteria tree, wraps the projections and sorts, and builds
 * paging info whose start index is shifted up by one. getCriteria walks the criteria recursively.
 * Logical expressions keep their operator and get converted children. Filters keep their field and
 * operator, with the value turned into a Value. Any other criteria becomes an empty AND.
 */
package com.torneno.record.query.semanticsearchlowerlevel.typeconverters;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.core.API;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.SupportsRelatedRecordQuery;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchCriteria;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchFilter;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchLogicalExpression;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchPagingInfo;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchProjections;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchSorts;

import java.util.List;

public class AdsQueryToSearchQueryConverter {
    public AdsQueryToSearchQueryConverter() {
    }

    public SearchQuery from(SupportsRelatedRecordQuery originalQuery) {
        SupportsReadOnlyReplicatedRecordType baseRecordType = originalQuery.getRecordTypeDefinition();
        SearchCriteria criteria = getCriteria(originalQuery.getCriteria());
        SearchProjections queryFieldProjections = new SearchProjections(originalQuery);
        SearchSorts searchSorts = new SearchSorts(originalQuery.getPagingInfo().getSort());
        // The batch size is copied unchanged, but the start index is externalized, so an original
        // start index of 0 is stored as 1 and 20 as 21.
        SearchPagingInfo searchPagingInfo = new SearchPagingInfo(
                externalizeStartIndex(originalQuery.getPagingInfo().getStartIndex()),
                originalQuery.getPagingInfo().getBatchSize(),
                searchSorts);
        return new SearchQuery(baseRecordType, criteria, queryFieldProjections, searchPagingInfo);
    }

    private SearchCriteria getCriteria(Criteria criteria) {
        // Recursion mirrors the tree depth, so nested AND/OR groups keep their shape and operand
        // order in the resulting SearchLogicalExpression.
        if (criteria instanceof LogicalExpression) {
            LogicalExpression<?> logicalExpression = (LogicalExpression<?>) criteria;
            LogicalOperator operator = logicalExpression.getOperator();
            List<Criteria> conditions = logicalExpression.getConditions();
            List<SearchCriteria> searchCriteria = conditions.stream()
                    .map(this::getCriteria)
                    .toList();
            return new SearchLogicalExpression(operator, searchCriteria);
        } else if (criteria instanceof Filter) {
            Filter<?> filter = (Filter<?>) criteria;
            // The filter value must be a PortableTypedValue, or this cast throws
            // ClassCastException.
            Value<?> value = API.typedValueToValue((PortableTypedValue) filter.getValue());
            return new SearchFilter(filter.getField(), filter.getOperator(), value);
        } else {
            // Criteria of any other type, and null criteria (instanceof is false for null), become
            // an AND with no conditions instead of failing.
            return new SearchLogicalExpression(LogicalOperator.AND, List.of());
        }
    }

    // Shifts the start index up by one.
    private static int externalizeStartIndex(int startIndex) {
        // Pre-increment returns the new value, so 0 gives 1 and 10 gives 11; Java passes the int
        // by value, so the caller's copy is untouched.
        return ++startIndex;
    }
}
