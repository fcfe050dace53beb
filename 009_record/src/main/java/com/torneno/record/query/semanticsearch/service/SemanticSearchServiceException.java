/*
 * Unchecked exception for failed semantic search requests. It carries the service's error message
 * or a fixed default message.
 */
package com.torneno.record.query.semanticsearch.service;

public class SemanticSearchServiceException extends RuntimeException {
  static final String SEMANTIC_SEARCH_REQUEST_ERROR = "An unexpected error occurred during the smart search service request.";

  public SemanticSearchServiceException() { super(SEMANTIC_SEARCH_REQUEST_ERROR); }

  public SemanticSearchServiceException(String errorMessage) {
    super(errorMessage);
  }
}
