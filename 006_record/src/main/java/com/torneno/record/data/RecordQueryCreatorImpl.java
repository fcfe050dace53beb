/*
 * Turns a record type's facets and a list of selected facet option ids into query criteria. For
 * visible facets, only options whose ids were selected are kept. Hidden facets contribute every
 * option marked applied, whatever ids were passed. The filters of all kept options are flattened
 * into one list and converted through getFiltersAsCriteria. createQuery also places those criteria
 * in a query with fixed paging.
 */
package com.torneno.record.data;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Facet;
import com.torneno.common.query.FacetOption;
import com.torneno.common.query.Filter;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueFacetOption;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class RecordQueryCreatorImpl implements RecordQueryCreator {

    @Override
    public Query<TypedValue> createQuery(RecordTypeWithFacets recordType, List<String> facetOptionIds) {
        Objects.requireNonNull(recordType, "Record type cannot be null");
        Objects.requireNonNull(facetOptionIds, "Facet option IDs cannot be null");
        // Copying the ids into a hash set collapses duplicates and makes each contains check
        // constant time.
        List<FacetOption<TypedValue>> facetOptions = getFacetOptions(recordType, Sets.newHashSet(facetOptionIds));
        return getQuery(facetOptions);
    }

    @Override
    public Criteria createQueryCriteriaForUserFilters(RecordTypeWithFacets recordType, List<String> facetOptionIds) {
        Objects.requireNonNull(recordType, "Record type cannot be null");
        Objects.requireNonNull(facetOptionIds, "Facet option IDs cannot be null");
        List<FacetOption<TypedValue>> facetOptions = getFacetOptions(recordType, Sets.newHashSet(facetOptionIds));
        return getUserFiltersCriteria(facetOptions);
    }

    private List<FacetOption<TypedValue>> getFacetOptions(RecordTypeWithFacets recordType, Set<String> facetOptionIds) {
        // The size is only an estimate, because hidden facets can add applied options beyond the
        // requested ids.
        List<FacetOption<TypedValue>> facetOptions = Lists.newArrayListWithExpectedSize(facetOptionIds.size());
        for (Facet<TypedValue> availableFacet : recordType.getFacets()) {
            if (availableFacet.isVisible()) {
                facetOptions.addAll(availableFacet.getOptions()
                        .stream()
                        .filter(option -> facetOptionIds.contains(option.getId()))
                        .collect(Collectors.toList()));
            } else {
                // The user's selection cannot remove these options; a hidden facet's applied
                // options always reach the criteria.
                facetOptions.addAll(availableFacet.getOptions()
                        .stream()
                        .filter(option -> option.isApplied())
                        .collect(Collectors.toList()));
            }
        }
        return facetOptions;
    }

    private Query<TypedValue> getQuery(List<FacetOption<TypedValue>> facetOptions) {
        TypedValueQuery.TypedValueBuilder builder = TypedValueQuery.builder();
        // Paging is fixed at PagingInfo(0, 100), however many options are selected.
        builder.page(new PagingInfo(0, 100));
        builder.criteria(getUserFiltersCriteria(facetOptions));
        return builder.build();
    }

    private Criteria getUserFiltersCriteria(List<FacetOption<TypedValue>> facetOptions) {
        List<Filter<TypedValue>> facetOptionFilters = Lists.newArrayList();
        for (FacetOption<TypedValue> facetOption : facetOptions) {
            facetOptionFilters.addAll(facetOption.getFilters());
        }
        // The temporary facet option exists only to reuse its conversion of the combined filter
        // list into one Criteria; with no kept options, the list passed is empty.
        return new TypedValueFacetOption("", "", facetOptionFilters).getFiltersAsCriteria();
    }
}
