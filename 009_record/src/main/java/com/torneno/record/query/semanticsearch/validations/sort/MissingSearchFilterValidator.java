/*
 * Rejects a semantic search query that selects or sorts by a search-result option whose field has
 * no matching search filter. validate gathers the search-result references from the selected
 * fields and from the sorts into one set, takes the field names used in the query's filter
 * expression, and keeps only the references not contained in those names. Those left are grouped
 * by search field name, and one group becomes a single error naming its options and that field.
 * When none are left, the no-argument ValidationResult is returned.
 */
package com.torneno.record.query.semanticsearch.validations.sort;

import com.torneno.expr.lor.records.RecordSearchResultOption;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.semanticsearch.queryresulthydration.QueryFieldSelections;
import com.torneno.record.query.semanticsearch.validations.SearchFieldsExtractor;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidator;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidatorData;
import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.query.semanticsearch.validations.filters.SearchFieldNameResolver;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MissingSearchFilterValidator implements SemanticSearchValidator {

    private final SearchFieldsExtractor searchFieldsExtractor;
    private final SearchFieldNameResolver searchFieldNameResolver;
    private final SortValidatorHelper sortValidatorHelper;

    public MissingSearchFilterValidator(
        SearchFieldsExtractor searchFieldsExtractor,
        SearchFieldNameResolver searchFieldNameResolver,
        SortValidatorHelper sortValidatorHelper
    ) {
        this.searchFieldsExtractor = searchFieldsExtractor;
        this.searchFieldNameResolver = searchFieldNameResolver;
        this.sortValidatorHelper = sortValidatorHelper;
    }

    @Override
    public ValidationResult validate(SemanticSearchValidatorData semanticSearchValidatorData) {
        // Selections and sorts are merged into a Set, so a reference that is both selected and
        // sorted is checked and reported once.
        QueryFieldSelections queryFieldSelections = new QueryFieldSelections(semanticSearchValidatorData.selectedFields(), null);
        Set<RecordSearchResultReference> allSearchResultReferences = Stream.concat(
            queryFieldSelections.getSearchResultSelections().stream(),
            sortValidatorHelper.getSearchResultSorts(semanticSearchValidatorData).stream()
        ).collect(Collectors.toSet());

        // The filter names are copied into a HashSet below, so a field that appears more than once
        // in the filter makes no difference.
        List<String> searchFieldNamesInFilters = searchFieldsExtractor.extractFieldNames(
            semanticSearchValidatorData.recordQuery().getLogicalExpression()
        );
        return validateSearchResultFieldsAgainstSearchFilterRecordFields(
            allSearchResultReferences,
            new HashSet<>(searchFieldNamesInFilters)
        );
    }

    private ValidationResult validateSearchResultFieldsAgainstSearchFilterRecordFields(
        Set<RecordSearchResultReference> searchResultReferences,
        Set<String> searchRecordFields
    ) {
        List<RecordSearchResultReference> problemSearchResultPaths = searchResultReferences.stream()
            .filter(searchResultReference -> searchResultReference.isContainedIn(searchRecordFields) == false)
            .toList();

        if (problemSearchResultPaths.isEmpty()) {
            return new ValidationResult();
        }

        Map<String, List<RecordSearchResultReference>> searchResultOptionsBySearchField = getSearchResultOptionsBySearchField(
            problemSearchResultPaths
        );
        // Only one search field is reported even when the problems span several, and the key taken
        // is the first in HashMap iteration order. The map cannot be empty here, because
        // problemSearchResultPaths is non-empty and every one of its references was added, so
        // index 0 exists.
        String searchField = searchResultOptionsBySearchField.keySet().toArray(new String[0])[0];
        List<RecordSearchResultReference> searchResultOptions = searchResultOptionsBySearchField.get(searchField);

        String problemSearchResultString;
        // Names are joined as prose, with every name but the last separated by commas and the last
        // appended after " and ". One option gives "A" and two give "A and B". For three,
        // subList(0, 2) gives "A, B", and adding " and C" gives "A, B and C".
        if (searchResultOptions.size() == 1) {
            problemSearchResultString = searchResultOptions.get(0).getSearchResultOption().getName();
        } else {
            problemSearchResultString = String.join(
                ", ",
                searchResultOptions.subList(0, searchResultOptions.size() - 1)
                    .stream()
                    .map(RecordSearchResultReference::getSearchResultOption)
                    .map(RecordSearchResultOption::getName)
                    .toList()
            )
                + " and "
                + searchResultOptions.get(searchResultOptions.size() - 1).getSearchResultOption().getName();
        }

        return new ValidationResult(
            ErrorCode.SEARCH_RESULT_USE_IN_FILTER_WITHOUT_SEARCH_FILTER,
            RecordSearchResultOption.getOptionName(problemSearchResultString),
            searchField
        );
    }

    /**
     * Groups references by the search field name the resolver returns for each one, keeping each
     * group in input order. A reference whose name is already a key joins that list instead of
     * starting a new one.
     */
    private Map<String, List<RecordSearchResultReference>> getSearchResultOptionsBySearchField(
        List<RecordSearchResultReference> searchResultReferences
    ) {
        Map<String, List<RecordSearchResultReference>> optionsBySearchField = new HashMap<>();
        for (RecordSearchResultReference searchResultReference : searchResultReferences) {
            String searchFieldName = searchFieldNameResolver.getSearchFieldName(searchResultReference);
            optionsBySearchField.computeIfAbsent(searchFieldName, key -> new ArrayList<>()).add(searchResultReference);
        }
        return optionsBySearchField;
    }
}
