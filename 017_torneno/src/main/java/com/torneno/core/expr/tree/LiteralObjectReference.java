/*
 * Represents a #"urn" literal in an expression tree. Evaluation first checks whether the URN names
 * a record field; if it does not, the node yields its stored form as text. If it does, the URN is
 * split into a record type UUID and a query path, the static resolver supplies the field data, and
 * a RecordField is built and cached per URN in the evaluation context. Discovery reports record
 * fields to the bindings in the same way, and equality depends only on the URN.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

/**
 * A literal reference to a design object, written {@code #"urn"}. A record field reference
 * evaluates to a record field value; any other reference to its stored form as text.
 */
public class LiteralObjectReference extends Tree {
  public static final String RECORD_REFERENCE_PREFIX = "urn:torneno:record-type:v1:";
  public static final String RECORD_FIELD_PREFIX = "urn:torneno:record-field:v1:";
  public static final String RECORD_SEARCH_RESULTS_PREFIX = "urn:torneno:record-search-results:v1:";
  public static final String RECORD_RELATIONSHIP_PREFIX = "urn:torneno:record-relationship:v1:";

  /** Until the host sets a resolver, record fields are unresolved (invalid) fields of unknown type. */
  private static volatile BiFunction<String, String, RecordFieldData> recordFieldResolver =
      (recordTypeUuid, queryInfo) -> new RecordFieldData(recordTypeUuid, queryInfo, null, null, null, null, false,
          "Record field " + queryInfo + " of record type " + recordTypeUuid + " is not known",
          new RecordFieldData.InvalidRecordFieldMetadata(recordTypeUuid));

  private final String urn;

  public LiteralObjectReference(String urn) {
    // The token text uses the same #"urn" form that asStoredForm builds.
    super(new TokenText("#\"" + urn + "\""));
    this.urn = urn;
  }

  /** Sets how a record field (record type UUID, query info "rel1/.../fieldUuid") is looked up. */
  public static void setRecordFieldResolver(BiFunction<String, String, RecordFieldData> resolver) {
    // The resolver field is volatile, so a resolver set by one thread is seen by evaluations
    // running on other threads.
    recordFieldResolver = resolver;
  }

  public String asStoredForm() {
    return "#\"" + urn + "\"";
  }

  public boolean isRecordField() {
    // The prefix contains no slash, so any slash found lies after it and separates the record type
    // UUID from the query path. Without a slash, getRecordFieldData would fail at the substring
    // call.
    return urn.startsWith(RECORD_FIELD_PREFIX) && urn.indexOf('/') > 0;
  }

  /** The field this reference names; only for {@link #isRecordField()}. */
  public RecordFieldData getRecordFieldData() {
    String rest = urn.substring(RECORD_FIELD_PREFIX.length());
    int slash = rest.indexOf('/');
    // The URN is split at the first slash after the prefix. For example, prefix + "T/r1/f" sends
    // "T" and "r1/f" to the resolver.
    return recordFieldResolver.apply(rest.substring(0, slash), rest.substring(slash + 1));
  }

  @Override
  public boolean isLiteral() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context) {
    if (!isRecordField()) {
      return Type.STRING.valueOf(asStoredForm());
    }
    // The cache belongs to the context, so each URN is resolved at most once per context, and
    // repeated references within that context share one RecordField.
    Object cached = context.getLiteralObjectReferenceCache().computeIfAbsent(urn, u -> toRecordField());
    return Type.RECORD_FIELD.valueOf((RecordField) cached);
  }

  private RecordField toRecordField() {
    RecordFieldData data = getRecordFieldData();
    // The last segment is the field UUID and the segments before it form the path. For example,
    // "r1/f" gives path [r1] and field f, while "f" alone gives an empty path.
    List<String> path = new ArrayList<>(Arrays.asList(data.getQueryInfo().split("/")));
    String fieldUuid = path.remove(path.size() - 1);
    return new RecordField(data.getBaseRecordTypeUuid(), fieldUuid, null, path, data);
  }

  @Override
  public void discover(DiscoveryBindings bindings) {
    if (isRecordField()) {
      bindings.recordField(getRecordFieldData());
    }
  }

  @Override
  public boolean equals(Object o) {
    // Both equals and hashCode use only the URN, so the two stay consistent with each other.
    return o instanceof LiteralObjectReference && ((LiteralObjectReference) o).urn.equals(urn);
  }

  @Override
  public int hashCode() {
    return urn.hashCode();
  }
}
