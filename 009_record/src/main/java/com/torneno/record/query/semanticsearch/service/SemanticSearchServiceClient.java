/*
 * Sends one search term to the records semantic search client, scoped to one record type and one
 * record field, and returns the retrieval results. querySemanticSearch opens a tracing span and
 * starts a stopwatch. It then builds two equality metadata filters from the query metadata and
 * requests up to MAX_RESULTS_COUNT results. Item count and latency metrics are recorded next, and
 * the response goes to SemanticSearchResponseHandler, which throws on anything but a success. The
 * metrics step runs before the handler, so failed responses are counted too.
 */
package com.torneno.record.query.semanticsearch.service;

import com.torneno.documentChat.api.RecordsSemanticSearchClient;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.documentChat.models.knowledgeBase.MetadataFilter;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.documentChat.models.knowledgeBase.RetrieveSuccessResponse;
import com.torneno.record.metrics.SemanticSearchQueryPrometheusMetrics;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadata;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.common.base.Stopwatch;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class SemanticSearchServiceClient {
  /**
   * By default, we use a minimum score threshold of 0.0. This means that no query result is filtered out
   * based on the minimum score threshold.
   */
  public static final double DEFAULT_MINIMUM_SCORE_THRESHOLD = 0.0;

  /**
   * The maximum number of results requested from the search service.
   */
  private static final int MAX_RESULTS_COUNT = 100;

  /**
   * These codes are only labels for the latency metric. Any success response is tagged 200 and
   * every other response 500, whatever status the remote service reported.
   */
  private static final int SUCCESSFUL_STATUS_CODE = 200;
  private static final int INTERNAL_ERROR_STATUS_CODE = 500;

  /**
   * Divisor that turns the stopwatch's whole milliseconds into fractional seconds for the latency
   * metric.
   */
  private static final double MILLISECONDS_PER_SECOND = 1000.0;

  private final RecordsSemanticSearchClient recordsSemanticSearchClient;
  private final SafeTracer tracer;
  private final SemanticSearchResponseHandler responseHandler;

  public SemanticSearchServiceClient(RecordsSemanticSearchClient recordsSemanticSearchClient,
      SemanticSearchResponseHandler responseHandler, SafeTracer tracer) {
    this.recordsSemanticSearchClient = recordsSemanticSearchClient;
    this.tracer = tracer;
    this.responseHandler = responseHandler;
  }

  /**
   * Calls the AISD service and returns a list of retrieval results
   *
   * @param queryRequestMetadata  SemanticSearchQueryTransformationMetadata
   * @return List<RetrievalResult>
   */
  public List<RetrievalResult> querySemanticSearch(SemanticSearchQueryTransformationMetadata queryRequestMetadata) {
    // try-with-resources closes the span when the block exits, including when the handler throws.
    try(CloseableSpan span = tracer.createCloseableSpan("Call RecordsSemanticSearchClient")) {
      String recordTypeUuid = queryRequestMetadata.recordType().getUuid();
      String recordFieldUuid = queryRequestMetadata.searchFieldUuid();
      String searchTerm = queryRequestMetadata.searchTerm();
      // The stopwatch starts after the metadata is read, so the measured latency covers filter
      // construction plus the retrieve call.
      Stopwatch stopwatch = Stopwatch.createStarted();
      // Both filters go to retrieve in one list, restricting hits to the given record type UUID
      // and the given field UUID.
      MetadataFilter recordTypeMetadataFilter =
          new MetadataFilter("equals", "recordTypeUuid", List.of(recordTypeUuid));
      MetadataFilter recordTypeFieldMetadataFilter =
          new MetadataFilter("equals", "recordFieldUuid", List.of(recordFieldUuid));

      KnowledgeBaseFeatureResponse semanticSearchResponse =
          recordsSemanticSearchClient.retrieve(
              searchTerm,
              List.of(recordTypeMetadataFilter, recordTypeFieldMetadataFilter),
              MAX_RESULTS_COUNT,
              DEFAULT_MINIMUM_SCORE_THRESHOLD,
              true
          );
      // Elapsed time is read inside logResponseMetrics while the stopwatch is still running. The
      // stop on the next line therefore does not change the recorded value.
      logResponseMetrics(semanticSearchResponse, stopwatch);
      stopwatch.stop();
      // Any exception from the handler propagates after the metrics have already been logged.
      return this.responseHandler.handleResponse(semanticSearchResponse);
    }
  }

  private void logResponseMetrics(KnowledgeBaseFeatureResponse semanticSearchResponse, Stopwatch stopwatch) {
    // Example: 1234 elapsed milliseconds becomes 1.234 seconds. Precision is whole milliseconds
    // because elapsed truncates.
    double responseTimeInSeconds = (double)stopwatch.elapsed(TimeUnit.MILLISECONDS) / MILLISECONDS_PER_SECOND;
    if (semanticSearchResponse instanceof RetrieveSuccessResponse) {
      RetrieveSuccessResponse successSearchResponse = (RetrieveSuccessResponse) semanticSearchResponse;
      // Result count is logged only for success responses, since only they carry retrieval
      // results.
      SemanticSearchQueryPrometheusMetrics.logAisdResponseItems(successSearchResponse.getRetrievalResults().size());
      SemanticSearchQueryPrometheusMetrics.logAisdResponseLatency(responseTimeInSeconds, SUCCESSFUL_STATUS_CODE);
    } else {
      SemanticSearchQueryPrometheusMetrics.logAisdResponseLatency(responseTimeInSeconds, INTERNAL_ERROR_STATUS_CODE);
    }
  }
}
