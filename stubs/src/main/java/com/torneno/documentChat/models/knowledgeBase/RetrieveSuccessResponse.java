// Stand-in for the knowledge-base retrieval service's successful answer: the results, best first.
package com.torneno.documentChat.models.knowledgeBase;

import java.util.Collections;
import java.util.List;

/** Stand-in for the knowledge-base retrieval service's successful answer: the results, best first. */
public class RetrieveSuccessResponse implements KnowledgeBaseFeatureResponse {
  private final List<RetrievalResult> retrievalResults;

  public RetrieveSuccessResponse(List<RetrievalResult> retrievalResults) {
    this.retrievalResults = Collections.unmodifiableList(retrievalResults);
  }

  public List<RetrievalResult> getRetrievalResults() {
    return retrievalResults;
  }
}
