/*
 * Builds the string key under which search results are looked up for a search field; a feature
 * toggle decides which form the key takes.
 */
package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.core.data.RecordField;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadata;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public final class SearchResultsKeyBuilder {

  private SearchResultsKeyBuilder() {}

  public static TypedValue buildKey(
      FeatureToggleClient featureToggleClient,
      SemanticSearchQueryTransformationMetadata queryTransformationMetadata) {
    // With the toggle on, the allSearchFields value is kept as the literal key, and any other
    // field becomes the record field stored form of its record type uuid and field uuid with an
    // empty path. With the toggle off, the bare search field uuid is used.
    if (featureToggleClient.isFeatureEnabled("ae.intelligent-search.strongly-typed-search-results")) {
      if ("allSearchFields".equals(queryTransformationMetadata.searchFieldUuid())) {
        return AugmenterTypedValueUtils.tvString("allSearchFields");
      } else {
        return AugmenterTypedValueUtils.tvString(
            RecordField.getStoredForm(
                queryTransformationMetadata.recordType().getUuid(),
                queryTransformationMetadata.searchFieldUuid(),
                List.of()));
      }
    } else {
      return AugmenterTypedValueUtils.tvString(queryTransformationMetadata.searchFieldUuid());
    }
  }
}
