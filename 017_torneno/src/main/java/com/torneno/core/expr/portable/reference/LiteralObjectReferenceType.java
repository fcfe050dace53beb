/*
 * Ties each reference kind to the prefix of its stored form and decodes stored text using that
 * prefix.
 */
package com.torneno.core.expr.portable.reference;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.data.LiteralObjectReferencePropertyEncoder.DecodedObjectProperty;
import com.torneno.core.expr.tree.LiteralObjectReference;

/** The kinds of literal object references, each with the prefix of its stored form. */
public enum LiteralObjectReferenceType {
  RECORD_TYPE_REFERENCE(LiteralObjectReference.RECORD_REFERENCE_PREFIX);

  private final String prefix;

  LiteralObjectReferenceType(String prefix) {
    this.prefix = prefix;
  }

  public DecodedObjectProperty getDecodedObjectPropertyFromStoredForm(String storedForm) {
    // The property encoder does the actual decoding; this constant only supplies its prefix, which
    // for RECORD_TYPE_REFERENCE is the record type URN prefix.
    return LiteralObjectReferencePropertyEncoder.decode(prefix, storedForm);
  }
}
