// Stand-in for the knowledge-base retrieval service's answer: a RetrieveSuccessResponse or a
// KnowledgeBaseFeatureErrorResponse.
package com.torneno.documentChat.models.knowledgeBase;

/** Stand-in for the knowledge-base retrieval service's answer: a {@link RetrieveSuccessResponse} or a {@link KnowledgeBaseFeatureErrorResponse}. */
public interface KnowledgeBaseFeatureResponse {
}
