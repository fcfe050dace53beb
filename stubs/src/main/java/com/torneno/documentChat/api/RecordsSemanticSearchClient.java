// Stand-in for the knowledge-base retrieval service's client, in memory.
package com.torneno.documentChat.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureErrorResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.documentChat.models.knowledgeBase.MetadataFilter;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.documentChat.models.knowledgeBase.RetrieveSuccessResponse;

/**
 * Stand-in for the knowledge-base retrieval service's client, in memory. It searches the texts it
 * is given ({@link #add}): a text's score is the share of the query's distinct words that it
 * contains (0 to 1, case-insensitive). Texts whose metadata pass every filter and that score above
 * zero and at least the minimum come back best first, at most the maximum count of them.
 */
public class RecordsSemanticSearchClient {
  private final List<RetrievalResult> documents = new CopyOnWriteArrayList<>();

  /** Adds a text to search, with its metadata (such as recordTypeUuid, recordFieldUuid, recordIdentifier). */
  public void add(String text, Map<String, String> metadata) {
    documents.add(new RetrievalResult(text, null, metadata));
  }

  /**
   * Searches the texts. With includeText false the results carry no text. A blank query is
   * answered with an error response.
   */
  public KnowledgeBaseFeatureResponse retrieve(String query, List<MetadataFilter> filters, int maxResults,
    double minimumScore, boolean includeText) {
    Set<String> queryWords = words(query);
    if (queryWords.isEmpty()) {
      return new KnowledgeBaseFeatureErrorResponse("The search query is empty");
    }
    List<RetrievalResult> results = new ArrayList<>();
    for (RetrievalResult doc : documents) {
      try {
        if (!filters.stream().allMatch(f -> f.matches(doc.getMetadata()))) {
          continue;
        }
      } catch (IllegalArgumentException e) {
        return new KnowledgeBaseFeatureErrorResponse(e.getMessage());
      }
      Set<String> docWords = words(doc.getText());
      double score = queryWords.stream().filter(docWords::contains).count() / (double) queryWords.size();
      if (score > 0 && score >= minimumScore) {
        results.add(new RetrievalResult(includeText ? doc.getText() : null, score, doc.getMetadata()));
      }
    }
    results.sort(Comparator.comparing(RetrievalResult::getScore).reversed());
    return new RetrieveSuccessResponse(results.subList(0, Math.min(Math.max(maxResults, 0), results.size())));
  }

  private static Set<String> words(String text) {
    if (text == null) {
      return Set.of();
    }
    return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty())
      .collect(Collectors.toCollection(LinkedHashSet::new));
  }
}
