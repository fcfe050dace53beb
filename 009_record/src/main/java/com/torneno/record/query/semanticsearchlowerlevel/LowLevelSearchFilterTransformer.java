package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;

import java.util.List;

public interface LowLevelSearchFilterTransformer {

    /**
     * Implementations return the rewritten query together with the semantic search results fetched
     * for it.
     */
    QueryAndSearchResults getSearchResultsAndUpdateQuery(SearchQuery searchQuery);

    /**
     * Holds an updated query together with the semantic search results retrieved for it.
     * @param query the updated query
     * @param semanticSearchResults the retrieved semantic search results
     */
    public record QueryAndSearchResults(
           SearchQuery query,
           List<RetrievalResult> semanticSearchResults
    ) {
    }
}
