/*
 * Holds a content item's type, uuid and version and converts it to and from a slash-separated
 * string. toStringIdentifier writes the type's numeric id first, then the uuid and version, with
 * datatypes swapping those two. fromStringIdentifier splits on the first two slashes and applies
 * the same rule in reverse. equals and hashCode both use all three fields, so equal objects hash
 * alike.
 */
package com.torneno.record.ui;

import java.util.Objects;

public final class ContentUuidWithType {
  private final String contentUuid;
  private final Integer versionId;
  private final ContentType contentType;

  /**
   * Each constant pairs a label with the short id written as the identifier's first segment,
   * numbered 1 to 8 in declaration order.
   */
  public enum ContentType {
    DATATYPE ("datatype", (short)1),
    RULE("rule", (short)2),
    APPLICATION("application", (short)3),
    INTERFACE("interface", (short)4),
    RECORD("record", (short)5),
    WEBAPI("webapi", (short)6),
    SITE("site", (short)7),
    FOLDER("folder", (short)8);

    private final String label;
    private final short id;

    private ContentType(String label, short id) {
      this.label = label;
      this.id = id;
    }

    public String getLabel() {
      return this.label;
    }

    public short getId() {
      return this.id;
    }

    /**
     * Linear scan over the constants; returns null when no constant has the id, e.g. 9.
     */
    public static ContentType valueFromId(short id) {
      for (ContentType type : ContentType.values()) {
        if (type.getId() == id) {
          return type;
        }
      }
      return null;
    }

    /**
     * Exact, case-sensitive match on the label; returns null for an unknown or null label.
     */
    public static ContentType valueFromLabel(String label) {
      for (ContentType type : ContentType.values()) {
        if (type.getLabel().equals(label)) {
          return type;
        }
      }
      return null;
    }
  }

  /**
   * DO NOT change the input parameter order below.
   */
  public ContentUuidWithType(ContentType contentType, String contentUuid, Integer versionId) {
    this.contentUuid = contentUuid;
    this.versionId = versionId;
    this.contentType = contentType;
  }

  public String getContentUuid() {
    return this.contentUuid;
  }

  public Integer getVersionId() {
    return this.versionId;
  }

  public ContentType getContentType() {
    return this.contentType;
  }

  public String toStringIdentifier() {
    // Example: RULE with uuid "u1" and version 3 gives "2/u1/3", while DATATYPE with the same
    // values gives "1/3/u1". A null version is written as "null".
    StringBuilder sb = new StringBuilder(String.valueOf(this.contentType.getId())).append("/");
    switch (this.contentType) {
      // Datatypes put the version id before the uuid; all other types put the uuid first.
      case DATATYPE:
        sb.append(this.versionId).append("/").append(this.contentUuid);
        break;
      default:
        sb.append(this.contentUuid).append("/").append(this.versionId);
        break;
    }
    return sb.toString();
  }

  /**
   * Given a string e.g. "typeId/uuid/version" (or "typeId/version/uuid" for datatypes), it will return
   * an object with knowledge about its type, uuid and versionId.
   */
  public static ContentUuidWithType fromStringIdentifier(String identifier) {
    // The identifier needs at least two slashes, because without them indexOf returns -1 and
    // substring throws. Everything after the second slash, slashes included, goes into the third
    // segment.
    final int indexOfFirstSlash = identifier.indexOf("/");
    final int indexOfSecondSlash = identifier.indexOf("/", indexOfFirstSlash + 1);

    final String substring1 = identifier.substring(0, indexOfFirstSlash);
    final String substring2 = identifier.substring(indexOfFirstSlash + 1, indexOfSecondSlash);
    final String substring3 = identifier.substring(indexOfSecondSlash + 1);

    // Short.valueOf throws NumberFormatException when the first segment is not a number.
    ContentType contentType = ContentType.valueFromId(Short.valueOf(substring1));
    String contentUuid = null;
    Integer versionId = null;

    switch (contentType) {
      case DATATYPE:
        // Reading "1/3/u1" gives version 3 and uuid "u1", the inverse of toStringIdentifier.
        versionId = Integer.valueOf(substring2);
        contentUuid = substring3;
        break;
      default:
        versionId = Integer.valueOf(substring3);
        contentUuid = substring2;
        break;
    }

    return new ContentUuidWithType(contentType, contentUuid, versionId);
  }

  @Override
  public boolean equals(Object other) {
    boolean result = false;
    if (other instanceof ContentUuidWithType) {
      ContentUuidWithType that = (ContentUuidWithType) other;
      result = Objects.equals(this.contentType, that.contentType)
        && Objects.equals(this.contentUuid, that.contentUuid)
        && Objects.equals(this.versionId, that.versionId);
    }
    return result;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.contentType == null) ? 0 : this.contentType.hashCode());
    result = prime * result + ((this.contentUuid == null) ? 0 : this.contentUuid.hashCode());
    result = prime * result + ((this.versionId == null) ? 0 : this.versionId.hashCode());
    return result;
  }

}
