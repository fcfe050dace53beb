// Stand-in for the knowledge-base retrieval service's result: a matching text, its similarity score
// and its metadata.
package com.torneno.documentChat.models.knowledgeBase;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Stand-in for the knowledge-base retrieval service's result: a matching text, its similarity score and its metadata. */
public class RetrievalResult {
  private final String text;
  private final Double score;
  private final Map<String, String> metadata;

  public RetrievalResult(String text, Double score, Map<String, String> metadata) {
    this.text = text;
    this.score = score;
    this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
  }

  public String getText() {
    return text;
  }

  public Double getScore() {
    return score;
  }

  public Map<String, String> getMetadata() {
    return metadata;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RetrievalResult)) {
      return false;
    }
    RetrievalResult other = (RetrievalResult) o;
    return Objects.equals(text, other.text) && Objects.equals(score, other.score) && metadata.equals(other.metadata);
  }

  @Override
  public int hashCode() {
    return Objects.hash(text, score, metadata);
  }
}
