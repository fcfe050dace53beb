// Stand-in for the knowledge-base retrieval service's failed answer, with the service's error.
package com.torneno.documentChat.models.knowledgeBase;

/** Stand-in for the knowledge-base retrieval service's failed answer, with the service's error. */
public class KnowledgeBaseFeatureErrorResponse implements KnowledgeBaseFeatureResponse {
  private final ErrorDetail error;

  public KnowledgeBaseFeatureErrorResponse(String message) {
    this.error = new ErrorDetail(message);
  }

  public ErrorDetail getError() {
    return error;
  }

  /** What went wrong. */
  public static class ErrorDetail {
    private final String message;

    public ErrorDetail(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }
}
