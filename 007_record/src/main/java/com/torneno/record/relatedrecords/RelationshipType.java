/*
 * Cardinality of a record relationship, encoded three ways per constant: a byte code from 1 to 4,
 * a text equal to the constant name, and a display label. Lookups by code or text fall back to
 * MANY_TO_ONE with a debug log rather than failing. Static predicates group the constants by which
 * side is one or many, and getInverse gives the type seen from the other end. hasValidCardinality
 * checks a type against whether the source field is unique.
 */
package com.torneno.record.relatedrecords;

import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.type.Hidden;

import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;

@Hidden
@XmlType(name = "RelationshipType", namespace = "http://www.appian.com/ae/types/2009")
public enum RelationshipType {
  MANY_TO_ONE("MANY_TO_ONE", ((byte) 1), "Many-to-One"),
  MANY_TO_MANY("MANY_TO_MANY", ((byte) 2), "Many-to-Many"),
  ONE_TO_ONE("ONE_TO_ONE", ((byte) 3), "One-to-One"),
  ONE_TO_MANY("ONE_TO_MANY", ((byte) 4), "One-To-Many");

  private static final Logger LOG = Logger.getLogger(RelationshipType.class);
  public static final String LOCAL_PART = "RelationshipType";

  /* Properties */
  private final byte code;
  private final String text;
  private final String displayText;

  private RelationshipType(String text, byte code, String prettyText) {
    this.text = text;
    this.code = code;
    this.displayText = prettyText;
  }

  public String getText() {
    return text;
  }

  public String getDisplayText() {
    return displayText;
  }

  public byte getCode() {
    return code;
  }

  /**
   * Overloads the implicit valueOf(String) with a byte form; unknown codes such as 0 or 5 return
   * MANY_TO_ONE, not an exception.
   */
  public static RelationshipType valueOf(byte code) {
    for (RelationshipType c : RelationshipType.values()) {
      if (c.getCode() == code) {
        return c;
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("unknown relationship type code [" + code + "]");
    }
    return RelationshipType.MANY_TO_ONE;
  }

  /**
   * Matches the text, which equals the constant name, so "ONE_TO_ONE" matches but the display
   * label "One-to-One" does not and falls back to MANY_TO_ONE.
   */
  public static RelationshipType fromText(String text) {
    for (RelationshipType c : RelationshipType.values()) {
      if (c.getText().equals(text)) {
        return c;
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("unknown relationship operator name [" + text + "]");
    }
    return RelationshipType.MANY_TO_ONE;
  }

  /**
   * The two one-sided types swap, while MANY_TO_MANY and ONE_TO_ONE map to themselves. The default
   * branch is reached only if a constant has no case here.
   */
  public RelationshipType getInverse() {
    switch (this) {
      case MANY_TO_ONE:  return RelationshipType.ONE_TO_MANY;
      case ONE_TO_MANY:  return RelationshipType.MANY_TO_ONE;
      case MANY_TO_MANY: return RelationshipType.MANY_TO_MANY;
      case ONE_TO_ONE:   return RelationshipType.ONE_TO_ONE;
      default: throw new IllegalStateException("No known inverse for: " + this);
    }
  }

  /**
   * Calls equals on the constant, so a null argument returns false; the predicates below behave
   * the same way.
   */
  public static boolean isOneToMany(RelationshipType relationshipType) {
    return ONE_TO_MANY.equals(relationshipType);
  }

  public static boolean isOneToN(RelationshipType relationshipType) {
    return ONE_TO_ONE.equals(relationshipType) || ONE_TO_MANY.equals(relationshipType);
  }

  public static boolean isNToOne(RelationshipType relationshipType) {
    return ONE_TO_ONE.equals(relationshipType) || MANY_TO_ONE.equals(relationshipType);
  }

  public static boolean isNToMany(RelationshipType relationshipType) {
    return ONE_TO_MANY.equals(relationshipType) || MANY_TO_MANY.equals(relationshipType);
  }

  /**
   * True for ONE_TO_ONE or ONE_TO_MANY with a unique source field, or for MANY_TO_ONE with a
   * non-unique one; MANY_TO_MANY and null always give false. For example, MANY_TO_ONE on a unique
   * field gives false. Short-circuiting means the field is read only for those three types, so a
   * null field throws only then.
   */
  public static boolean hasValidCardinality(RelationshipType relationshipType, ReadOnlyRecordSourceField sourceRecordField) {
    return (isOneToN(relationshipType) && sourceRecordField.getIsUnique()) ||
            (MANY_TO_ONE.equals(relationshipType) && !sourceRecordField.getIsUnique());
  }
}
