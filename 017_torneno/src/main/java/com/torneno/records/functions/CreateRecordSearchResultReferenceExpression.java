/*
 * Builds display text pointing at one option of a field's search results, reusing the field
 * builder's path and part helpers. There is no stored form.
 */
package com.torneno.records.functions;

import java.util.Collections;
import java.util.Map;

/**
 * Writes a reference to one option of a field's search results as expression text:
 * {@code recordType!{rtUuid}Name.relationships....searchResults.{fieldUuid}fieldName.option}.
 */
public final class CreateRecordSearchResultReferenceExpression {
  private CreateRecordSearchResultReferenceExpression() {
  }

  public static String createRecordSearchResultReferenceExpression(String recordTypeUuid, String recordTypeName,
      String fieldUuid, String fieldName, String option, String[] relationshipPath) {
    return createRecordSearchResultReferenceExpression(recordTypeUuid, recordTypeName, fieldUuid, fieldName, option,
        relationshipPath, Collections.emptyMap());
  }

  /** {@code relationshipNames} gives the display names of the path's relationships by UUID. */
  public static String createRecordSearchResultReferenceExpression(String recordTypeUuid, String recordTypeName,
      String fieldUuid, String fieldName, String option, String[] relationshipPath,
      Map<String, String> relationshipNames) {
    // Type rt named Order, no path, field f named Status and option "open" give
    // recordType!{rt}Order.searchResults.{f}Status.open. The option text is appended unchanged.
    return CreateRecordFieldReferenceExpression.displayPath(recordTypeUuid, recordTypeName, relationshipPath,
        relationshipNames) + ".searchResults." + CreateRecordFieldReferenceExpression.part(fieldUuid, fieldName)
        + "." + option;
  }

}
