/*
 * Turns a semantic search service response into its list of retrieval results, or throws
 * SemanticSearchServiceException. A success response returns its result list as is. An error
 * response throws with the error's message. Any other response type throws with the default
 * message.
 */
package com.torneno.record.query.semanticsearch.service;

import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureErrorResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.documentChat.models.knowledgeBase.RetrieveSuccessResponse;

import java.util.List;

public class SemanticSearchResponseHandler {
  /**
   * Receives the response from the semantic search service and extracts the
   * retrieval results
   */
  public List<RetrievalResult> handleResponse(KnowledgeBaseFeatureResponse semanticSearchResponse) {
    if (semanticSearchResponse instanceof RetrieveSuccessResponse) {
      RetrieveSuccessResponse successResponse = (RetrieveSuccessResponse)semanticSearchResponse;
      return successResponse.getRetrievalResults();
    }
    else if (semanticSearchResponse instanceof KnowledgeBaseFeatureErrorResponse) {
      KnowledgeBaseFeatureErrorResponse errorResponse = (KnowledgeBaseFeatureErrorResponse)semanticSearchResponse;
      throw new SemanticSearchServiceException(errorResponse.getError().getMessage());
    }
    else {
      // Null also ends up here, because instanceof is false for null.
      throw new SemanticSearchServiceException();
    }
  }
}
