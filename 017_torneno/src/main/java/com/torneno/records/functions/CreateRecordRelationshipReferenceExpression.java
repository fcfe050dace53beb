/*
 * Builds reference text for a record relationship with the field builder's helpers.
 * relationshipPath holds the hops before the target, and the target's own uuid is added last.
 */
package com.torneno.records.functions;

import com.torneno.core.expr.tree.LiteralObjectReference;

import java.util.Collections;
import java.util.Map;

/**
 * Writes a record relationship reference as expression text: in display form
 * {@code recordType!{rtUuid}Name.relationships.{uuid}name...}, or in stored form
 * {@code #"urn:...:rtUuid/.../relationshipUuid"}.
 */
public final class CreateRecordRelationshipReferenceExpression {
  private CreateRecordRelationshipReferenceExpression() {
  }

  public static String createRecordRelationshipReferenceExpression(String recordTypeUuid, String recordTypeName,
      String relationshipUuid, String relationshipName, String[] relationshipPath, boolean storedForm) {
    // Delegates with no relationship names, so path hops show only their braced uuids in display
    // form.
    return createRecordRelationshipReferenceExpression(recordTypeUuid, recordTypeName, relationshipUuid,
        relationshipName, relationshipPath, storedForm, Collections.emptyMap());
  }

  /** {@code relationshipPath} leads to the relationship; {@code relationshipNames} names its hops by UUID. */
  public static String createRecordRelationshipReferenceExpression(String recordTypeUuid, String recordTypeName,
      String relationshipUuid, String relationshipName, String[] relationshipPath, boolean storedForm,
      Map<String, String> relationshipNames) {
    if (storedForm) {
      // The stored form uses the relationship prefix. Type rt, path [r1] and target r2 give the
      // uuids rt/r1/r2 after the prefix.
      return CreateRecordFieldReferenceExpression.storedForm(LiteralObjectReference.RECORD_RELATIONSHIP_PREFIX,
          recordTypeUuid, relationshipPath, relationshipUuid);
    }
    // Type rt named Order, path [r1] named items, and target r2 named product give
    // recordType!{rt}Order.relationships.{r1}items.relationships.{r2}product.
    return CreateRecordFieldReferenceExpression.displayPath(recordTypeUuid, recordTypeName, relationshipPath,
        relationshipNames) + ".relationships." + CreateRecordFieldReferenceExpression.part(relationshipUuid, relationshipName);
  }
}
