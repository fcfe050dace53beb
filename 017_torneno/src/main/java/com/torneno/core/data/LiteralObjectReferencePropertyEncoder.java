/*
 * Takes apart a stored reference string that must begin with a given prefix. It returns only the
 * object UUID, the first "/"-separated part after the prefix, and drops any property path.
 */
package com.torneno.core.data;

/**
 * Reads the stored form of a literal object reference: a prefix naming the kind of object, then
 * the object UUID and, for a property of the object, the path to it, separated by "/"
 * (prefix + "uuid/p1/p2").
 */
public final class LiteralObjectReferencePropertyEncoder {
  private LiteralObjectReferencePropertyEncoder() {}

  /** Decodes a stored form that starts with that prefix. */
  public static DecodedObjectProperty decode(String prefix, String storedForm) {
    // Rejects null, a wrong prefix, or a form that is only the prefix, with
    // IllegalArgumentException.
    if (storedForm == null || !storedForm.startsWith(prefix) || storedForm.length() == prefix.length()) {
      throw new IllegalArgumentException("Not a reference with prefix " + prefix + ": " + storedForm);
    }
    // For example, prefix "P" and "Pabc/p1/p2" give "abc"; "Pabc" gives "abc".
    return new DecodedObjectProperty(storedForm.substring(prefix.length()).split("/")[0]);
  }

  /** The object that a decoded reference names. */
  public static final class DecodedObjectProperty {
    private final String objectUuid;

    public DecodedObjectProperty(String objectUuid) {
      this.objectUuid = objectUuid;
    }

    public String getObjectUuid() {
      return objectUuid;
    }
  }
}
