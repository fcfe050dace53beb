/*
 * Builds the query that reads primary keys back from a record type's intermediate sync filter
 * table, keeping only rows that pass every validated related record sync filter. Each filter
 * becomes a join to the related type's live table with a not-null check on the joined field. When
 * the filter's logical expression has conditions, that check is ANDed with the translated
 * expression. The matching formatter turns result rows into non-null primary key values. getQuery
 * throws when no filters are configured.
 */
package com.torneno.record.data.recordloaders.ads.query;

import com.appian.data.client.api.query.ColumnRef;
import com.appian.data.client.api.query.Query;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalExpressionToBeanConverter;
import com.torneno.record.data.query.IntermediateTableQueryBuilder;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.service.RelatedRecordSyncFilterService;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.value.DesignerDtoRecordRelationshipCfg;
import com.torneno.type.cdt.value.RelatedRecordSyncFilter;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RelatedRecordSyncFilterIntermediateQueryBuilder implements IntermediateTableQueryBuilder {
    private final AdsFilterService adsFilterService;
    private final SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory;
    private final LogicalExpressionToBeanConverter logicalExpressionConverter;
    private final RelatedRecordSyncFilterService relatedRecordSyncFilterService;

    public RelatedRecordSyncFilterIntermediateQueryBuilder(
            AdsFilterService adsFilterService,
            SupportsReplicatedRecordTypeResolverFactory recordTypeResolverFactory,
            LogicalExpressionToBeanConverter logicalExpressionConverter,
            RelatedRecordSyncFilterService relatedRecordSyncFilterService
    ) {
        this.adsFilterService = adsFilterService;
        this.recordTypeResolverFactory = recordTypeResolverFactory;
        this.logicalExpressionConverter = logicalExpressionConverter;
        this.relatedRecordSyncFilterService = relatedRecordSyncFilterService;
    }

    /**
     * Build an ADS query for selecting the related record syncFilter column subset.
     * @return ADS query
     */
    @Override
    public Query getQuery(SupportsReadOnlyReplicatedRecordType recordType) {
        // Fetched before the query is built, so a record type without filters fails before any
        // query exists.
        List<RelatedRecordSyncFilter> relatedRecordSyncFilters = getRelatedRecordSyncFilters(recordType);
        // Select from the intermediate sync filter table
        Query adsQuery = Query.target(AdsSyncTableRefs.getIntermediateSyncFilterTableFor(recordType.getUuid()));
        // Select only the ID field
        adsQuery.project(getPrimaryKeyUuid(recordType));
        // Query for all the data. -1 needed for unlimited
        adsQuery.limit(-1);

        // Two or more filters are ANDed together and a single filter is used as is. The empty case
        // cannot reach this point because getRelatedRecordSyncFilters throws.
        if (relatedRecordSyncFilters.size() > 1) {
            Query.Filter[] filters = relatedRecordSyncFilters.stream()
                    .map((RelatedRecordSyncFilter syncFilter) -> getFilterFromRelatedRecordSourceFilter(recordType, syncFilter))
                    .toArray(Query.Filter[]::new);
            adsQuery.filter(Query.Filter.and(filters));
        } else if (relatedRecordSyncFilters.size() == 1) {
            Query.Filter filter = getFilterFromRelatedRecordSourceFilter(recordType,
                    relatedRecordSyncFilters.get(0));
            adsQuery.filter(filter);
        }
        return adsQuery;
    }

    private List<RelatedRecordSyncFilter> getRelatedRecordSyncFilters(SupportsReadOnlyReplicatedRecordType recordType) {
        List<RelatedRecordSyncFilter> relatedRecordSyncFilters = relatedRecordSyncFilterService
                .getValidatedRelatedRecordSyncConfigs(recordType.getSourceConfiguration());
        // An empty list would return every row of the table unfiltered, so it is rejected instead.
        if (relatedRecordSyncFilters.isEmpty()) {
            throw new IllegalArgumentException(
                    "No related record sync filters found when building view query.");
        }
        return relatedRecordSyncFilters;
    }

    @Override
    public Function<List<Map<String, Object>>, List<Object>> getQueryResultsFormatter(SupportsReadOnlyReplicatedRecordType recordType) {
        String primaryKeyUuid = getPrimaryKeyUuid(recordType);
        // Example: rows [{pk: 5}, {pk: null}, {other: 1}] become [5], because a missing key and a
        // null value both map to null and are dropped.
        return queryResults -> queryResults.stream()
                .map(row -> row.get(primaryKeyUuid))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private String getPrimaryKeyUuid(SupportsReadOnlyReplicatedRecordType recordType) {
        // The same uuid is used for the projected column and the formatter lookup, so the two
        // always match.
        return recordType.getRecordIdSourceField().getUuid();
    }

    /**
     * Converts from CDT value to an ADS filter
     * @param recordType the related record type that is being filtered in the source record type
     * @param syncFilter the cdt value
     * @return Query.Filter that has the related record JOIN condition and the syncFilter conditions
     */
    protected Query.Filter getFilterFromRelatedRecordSourceFilter(SupportsReadOnlyReplicatedRecordType recordType,
                                                                  RelatedRecordSyncFilter syncFilter) {
        DesignerDtoRecordRelationshipCfg relationshipCfg = syncFilter.getRelationship();
        String sourceJoinFieldUuid = relationshipCfg.getSourceRecordTypeFieldUuid();
        // Joins the intermediate row's source field to the target field in the related record
        // type's live table.
        Query.Join join = Query.Join.on(
                ColumnRef.of(sourceJoinFieldUuid),
                ColumnRef.of(relationshipCfg.getTargetRecordTypeFieldUuid()),
                AdsSyncTableRefs.getLiveTableRefForRecordType(relationshipCfg.getTargetRecordTypeUuid())
        );
        Query.Filter logicalExpressionFilter = getAdsFilterFromLogicalExpression(recordType, syncFilter);
        // Filters fail if the value being filtered on is not set, so we add this filter to ensure the related record exists.
        Query.Filter relatedRecordExistsFilter = Query.Filter.isNotNull(
                Query.RelatedProp.of(join, ColumnRef.of(relationshipCfg.getTargetRecordTypeFieldUuid())));
        // With no conditions, the filter is just the existence check wrapped in an AND.
        return logicalExpressionFilter != null ? Query.Filter.and(relatedRecordExistsFilter, logicalExpressionFilter)
                : Query.Filter.and(relatedRecordExistsFilter);
    }

    private Query.Filter getAdsFilterFromLogicalExpression(SupportsReadOnlyReplicatedRecordType recordType,
                                                           RelatedRecordSyncFilter syncFilter) {
        LogicalExpression<TypedValue> criteria;
        try {
            criteria = logicalExpressionConverter.convertToLogicalExpressionBean(syncFilter.getLogicalExpression());
        } catch (AppianException e) {
            // Wrapped unchecked so the failure can escape the stream lambda in getQuery.
            throw new AppianRuntimeException(e);
        }
        // A criteria without conditions adds no filter
        if (criteria.getConditions().isEmpty()) {
            return null;
        }
        // Translates the criteria against this record type, using a resolver the factory creates
        // for it.
        return adsFilterService.translateCriteriaToAdsFilter(criteria, recordType, recordTypeResolverFactory.get(recordType));
    }
}
