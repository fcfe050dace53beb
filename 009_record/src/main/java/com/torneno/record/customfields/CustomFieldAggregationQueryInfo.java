/*
 * Carries what a query needs to select one aggregated custom field. It holds the query info string
 * passed to the parent class, the alias the result is returned under, the aggregation function,
 * the resolved relationship path from the base record type, and the aggregation filter beans. The
 * converter builds one of these per custom field and uses the field's UUID as the alias. The lists
 * are kept exactly as passed in.
 */
package com.torneno.record.customfields;

import com.torneno.common.query.AggregationFilter;
import com.torneno.common.query.AggregationFunction;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.RecordRelationshipInfo;

import java.util.List;
import java.util.Objects;

public class CustomFieldAggregationQueryInfo extends RecordPropertyQueryInfo {
    private final String alias;
    private final AggregationFunction aggregationFunction;
    /**
     * Ordered hops from the base record type; the converter takes the last entry's target type as
     * the type being aggregated.
     */
    private final List<RecordRelationshipInfo> relationshipInfoPath;
    private final List<AggregationFilter> aggregationFilters;

    public CustomFieldAggregationQueryInfo(String fieldQueryInfo,
                                           String alias,
                                           AggregationFunction aggregationFunction,
                                           List<RecordRelationshipInfo> relationshipInfoPath,
                                           List<AggregationFilter> aggregationFilters) {
        super(fieldQueryInfo);
        this.alias = alias;
        this.aggregationFunction = aggregationFunction;
        this.relationshipInfoPath = relationshipInfoPath;
        this.aggregationFilters = aggregationFilters;
    }

    public String getAlias() {
        return alias;
    }

    public AggregationFunction getAggregationFunction() {
        return aggregationFunction;
    }

    public List<RecordRelationshipInfo> getRelationshipInfoPath() {
        return relationshipInfoPath;
    }

    public List<AggregationFilter> getAggregationFilters() { return aggregationFilters; }

    /**
     * Equality covers query info, alias, function, relationship path and
     * aggregationFilters, so two instances differing only in filters are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance is never equal to this one, even when
        // every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        CustomFieldAggregationQueryInfo that = (CustomFieldAggregationQueryInfo) o;
        // The parent's query info takes part in equality, so two aggregations over different
        // fields that share an alias are not equal.
        return Objects.equals(super.getQueryInfo(), that.getQueryInfo())
                && Objects.equals(alias, that.alias)
                && Objects.equals(aggregationFunction, that.aggregationFunction)
                && Objects.equals(relationshipInfoPath, that.relationshipInfoPath)
                && Objects.equals(aggregationFilters, that.aggregationFilters);
    }

    /**
     * Hashes the same five values that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.getQueryInfo(), alias, aggregationFunction, relationshipInfoPath,
                aggregationFilters);
    }
}
