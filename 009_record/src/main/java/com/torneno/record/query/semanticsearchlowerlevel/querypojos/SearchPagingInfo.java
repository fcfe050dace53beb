/*
 * Holds where a result page starts, how many rows it holds and the sorts to apply; equality and
 * hashing cover all three fields, with sorts compared through SearchSorts.equals.
 */
package com.torneno.record.query.semanticsearchlowerlevel.querypojos;

import java.util.Objects;

public record SearchPagingInfo(int startIndex, int batchSize, SearchSorts sorts) {

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof SearchPagingInfo that) {
            return batchSize == that.batchSize && startIndex == that.startIndex && Objects.equals(sorts, that.sorts);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startIndex, batchSize, sorts);
    }
}
