/*
 * Contract for running a semantic search for the given text and returning the updated query
 * together with the retrieval results, paired in the QueryAndSearchResults record.
 */
package com.torneno.record.query.semanticsearch;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;

import java.util.List;

public interface SemanticSearchQueryFilterTransformer {

    record QueryAndSearchResults(Value<com.torneno.core.data.Record> query, List<RetrievalResult> semanticSearchResults) {}

    QueryAndSearchResults getSearchResultsAndUpdateQuery(SemanticSearchQueryParams queryParams, String searchText, AppianScriptContext scriptContext);

}
