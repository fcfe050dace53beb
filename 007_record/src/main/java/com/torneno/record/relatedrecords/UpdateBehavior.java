/*
 * Whether relationship updates cascade, encoded as byte codes 1 and 2 with matching text. Lookups
 * by code or text fall back to NON_CASCADING with a debug log. defaultForRelationshipType picks
 * the default from the relationship type and, when unique-key join fields are unsupported, from
 * whether the join field is the record type's id field.
 */
package com.torneno.record.relatedrecords;

import com.torneno.suiteapi.type.Hidden;

import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;

@Hidden
@XmlType(name = "UpdateBehavior", namespace = "http://www.appian.com/ae/types/2009")
public enum UpdateBehavior
{
  NON_CASCADING( (byte) 1, "NON_CASCADING"),
  CASCADING( (byte) 2, "CASCADING");

  private static final Logger LOG = Logger.getLogger(UpdateBehavior.class);
  public static final String LOCAL_PART = "UpdateBehavior";

  /* Properties */
  private final byte code;
  private final String text;

  UpdateBehavior(byte code, String text) {
    this.code = code;
    this.text = text;
  }

  public byte getCode() {
    return this.code;
  }

  public String getText() {
    return this.text;
  }

  /**
   * Unknown codes, for example 0 or 3, return NON_CASCADING rather than throwing.
   */
  public static UpdateBehavior valueOf(byte code)
  {
    for (UpdateBehavior u : UpdateBehavior.values()) {
      if (u.getCode() == code) {
        return u;
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("unknown UpdateBehavior code [" + code + "]");
    }
    return NON_CASCADING;
  }

  /**
   * Case-sensitive match, so null or "cascading" return NON_CASCADING.
   */
  public static UpdateBehavior fromText(String text)
  {
    for (UpdateBehavior u : UpdateBehavior.values()) {
      if (u.getText().equals(text)) {
        return u;
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("unknown UpdateBehavior text [" + text + "]");
    }
    return NON_CASCADING;
  }

  /**
   * With support on, the uuids are never read and may be null. With it off, a null sourceFieldUuid
   * throws NullPointerException. Example: ONE_TO_MANY with flag false, source field "a" and id
   * field "b" gives NON_CASCADING; with both "a" it gives CASCADING.
   */
  public static UpdateBehavior defaultForRelationshipType(RelationshipType relationshipType, String sourceFieldUuid, String sourceRecordTypeIdUuid, boolean ukSourceJoinFieldsSupported) {
    if (ukSourceJoinFieldsSupported) {
      return relationshipType == RelationshipType.ONE_TO_MANY ? CASCADING : NON_CASCADING;
    }

    // Without unique-key join support, only a one-to-many joined on the primary key cascades
    boolean isRelationshipJoinFieldPrimaryKey = sourceFieldUuid.equals(sourceRecordTypeIdUuid);
    return (relationshipType == RelationshipType.ONE_TO_MANY && isRelationshipJoinFieldPrimaryKey) ? CASCADING : NON_CASCADING;
  }
}
