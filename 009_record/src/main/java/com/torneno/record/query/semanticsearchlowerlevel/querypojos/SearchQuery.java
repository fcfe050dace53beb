/*
 * Bundles the record type, the criteria tree, the projections and the paging info of one search
 * query. Equality and hashing use all four components, each compared through its own equals, so
 * two queries match only when every part does.
 */
package com.torneno.record.query.semanticsearchlowerlevel.querypojos;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.Objects;

public record SearchQuery(
        SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
        SearchCriteria criteria,
        SearchProjections searchProjections,
        SearchPagingInfo searchPagingInfo) {

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof SearchQuery that) {
            return Objects.equals(recordTypeDefinition, that.recordTypeDefinition)
                    && Objects.equals(criteria, that.criteria)
                    && Objects.equals(searchProjections, that.searchProjections)
                    && Objects.equals(searchPagingInfo, that.searchPagingInfo);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(recordTypeDefinition, criteria, searchProjections, searchPagingInfo);
    }
}
