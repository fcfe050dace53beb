/*
 * Builds reference text for a record field in display or stored form, and holds the shared part,
 * displayPath and storedForm helpers. The relationship and search result builders reuse those
 * helpers. The overloads fill in an empty path, display form and no relationship names.
 */
package com.torneno.records.functions;

import com.torneno.core.expr.tree.LiteralObjectReference;

import java.util.Collections;
import java.util.Map;

/**
 * Writes a record field reference as expression text: in display form
 * {@code recordType!{rtUuid}Name.relationships.{relUuid}relName.fields.{fieldUuid}fieldName}, or in
 * stored form {@code #"urn:...:rtUuid/relUuid/.../fieldUuid"}.
 */
public final class CreateRecordFieldReferenceExpression {
  private CreateRecordFieldReferenceExpression() {
  }

  public static String createRecordFieldReferenceExpression(String recordTypeUuid, String recordTypeName,
      String fieldUuid, String fieldName) {
    // No relationship path, display form.
    return createRecordFieldReferenceExpression(recordTypeUuid, recordTypeName, fieldUuid, fieldName, new String[0], false);
  }

  public static String createRecordFieldReferenceExpression(String recordTypeUuid, String recordTypeName,
      String fieldUuid, String fieldName, String[] relationshipPath, boolean storedForm) {
    return createRecordFieldReferenceExpression(recordTypeUuid, recordTypeName, fieldUuid, fieldName, relationshipPath,
        storedForm, Collections.emptyMap());
  }

  /** {@code relationshipNames} gives the display names of the path's relationships by UUID. */
  public static String createRecordFieldReferenceExpression(String recordTypeUuid, String recordTypeName,
      String fieldUuid, String fieldName, String[] relationshipPath, boolean storedForm,
      Map<String, String> relationshipNames) {
    if (storedForm) {
      // Stored form uses only uuids. The record type, field and relationship names are ignored.
      return storedForm(LiteralObjectReference.RECORD_FIELD_PREFIX, recordTypeUuid, relationshipPath, fieldUuid);
    }
    return displayPath(recordTypeUuid, recordTypeName, relationshipPath, relationshipNames)
        + ".fields." + part(fieldUuid, fieldName);
  }

  static String part(String uuid, String name) {
    // A null name leaves only the braced uuid, so part("a1", "Name") gives {a1}Name and part("a1",
    // null) gives {a1}.
    return "{" + uuid + "}" + (name == null ? "" : name);
  }

  static String displayPath(String recordTypeUuid, String recordTypeName, String[] relationshipPath,
      Map<String, String> relationshipNames) {
    // With path ["r1"] and names {r1: items}, this builds
    // recordType!{rt}Order.relationships.{r1}items.
    StringBuilder sb = new StringBuilder("recordType!").append(part(recordTypeUuid, recordTypeName));
    // A null path is treated as no path.
    if (relationshipPath != null) {
      for (String rel : relationshipPath) {
        // A relationship missing from the names map, or a null map, gives just {r1} with no name
        // after it.
        sb.append(".relationships.").append(part(rel, relationshipNames == null ? "" : relationshipNames.getOrDefault(rel, "")));
      }
    }
    return sb.toString();
  }

  static String storedForm(String prefix, String recordTypeUuid, String[] relationshipPath, String last) {
    // The prefix, a constant of LiteralObjectReference, is followed at once by the record type
    // uuid, then each path uuid and the last uuid, all joined by '/'. Prefix P, type rt, path [r1]
    // and field f give #"Prtr1/f" with P in front, that is #"P" + "rt/r1/f".
    StringBuilder sb = new StringBuilder("#\"").append(prefix).append(recordTypeUuid);
    if (relationshipPath != null) {
      for (String rel : relationshipPath) {
        sb.append('/').append(rel);
      }
    }
    // With a null last uuid, the text ends at the final path element.
    if (last != null) {
      sb.append('/').append(last);
    }
    return sb.append('"').toString();
  }
}
