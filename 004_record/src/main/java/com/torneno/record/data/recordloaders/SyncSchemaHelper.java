package com.torneno.record.data.recordloaders;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.List;

/**
 * This interface provides helper methods to convert an SOR into {@link AttributeConfig}s
 * and to retrieve different properties from a qualified attribute names.
 */
public interface SyncSchemaHelper {
  /**
   * Constant negative IDs used for attributes and the view, kept separate from the IDs
   * dynamically allocated by the data store.
   */
  long VIEW_NEGATIVE_ID = -1;
  long SECURITY_ATTR_NEGATIVE_ID = -10;
  long UPDATED_PRIMARY_KEYS_ATTR_NEGATIVE_ID = -11;
  long IS_LIVE_ATTR_NEGATIVE_ID = -12;
  /**
   * These fixed negative IDs must stay distinct from each other and from VIEW_NEGATIVE_ID.
   * Store-allocated IDs are kept separate from them.
   */
  long FIELD_ATTR_FIRST_NEGATIVE_ID = -1000;

  /**
   * The max length of a unique string attribute.
   */
  int MAX_UNIQUE_STRING_ATTR_SIZE = 255 * 3;
  String VIEW_NAME_SUFFIX = "_view";
  String IS_LIVE_ATTRIBUTE_NAME = "_isLive";
  /**
   * Used both to build qualified names and to split them again, so both sides must use the same
   * separator.
   */
  public static final String QUALIFIED_ATTR_NAME_SEPARATOR = "::";

  List<Object> createAttributeAndViewConfig(SupportsReadOnlyReplicatedRecordType record, Long setVersionTime);

  List<Object> createAttributeAndViewConfig(SupportsReadOnlyReplicatedRecordType record);

  void appendUpdateForCreateUpdatedPrimaryKeysAttribute(List<Object> updates, SupportsReadOnlyReplicatedRecordType record, Long setVersionTime);

  /**
   * Provides a qualified display name from a given SOR name and field name.
   *
   * @param recordType the SOR to which the column belongs
   * @param column a field name
   * @return String representing a qualified display name in the form of Record Type::<SOR Name>::<Field Name>
   */
  public static String qualifiedDisplayName(SupportsReadOnlyReplicatedRecordType recordType, String column) {
    // For example, a record type named Case and column status give "Record Type::Case::status".
    return String.format("Record Type::%s::%s", recordType.getName(), column);
  }

  static String qualifiedAdsViewName(String adsAttrName) {
    // Appends the view suffix as a field part, so "abc" becomes "abc::_view".
    return qualifiedAdsAttributeName(adsAttrName, SyncSchemaHelper.VIEW_NAME_SUFFIX);
  }

  static String qualifiedAdsAttributeName(String adsAttrName, String recordFieldUuid) {
    // The field UUID "id" maps to the bare name "id" rather than a qualified one. For example,
    // ("rt", "id") gives "id" and ("rt", "f1") gives "rt::f1".
    return "id".equals(recordFieldUuid) ? "id" : String.format("%s::%s", adsAttrName, recordFieldUuid);
  }

  public static String getRecordTypeUuidFromQualifiedAttributeName(String qualifiedAttrName) {
    if (qualifiedAttrName != null) {
      // String.split takes a regex, but "::" has no special characters, so it splits literally.
      // Trailing empty parts are dropped, so "a::" gives one part.
      String[] recordTypeProperties = qualifiedAttrName.split(QUALIFIED_ATTR_NAME_SEPARATOR);
      // Names without exactly two parts, such as "id", "a::b::c" or "a::", give an empty string,
      // as does null.
      if (recordTypeProperties.length != 2) {
        return "";
      }
      return recordTypeProperties[0];
    }
    return "";
  }

  public static String getRecordFieldUuidFromQualifiedAttributeName(String qualifiedAttrName) {
    if (qualifiedAttrName != null) {
      String[] recordTypeProperties = qualifiedAttrName.split(QUALIFIED_ATTR_NAME_SEPARATOR);
      // Same rule as the record type lookup: the input must have exactly two parts, otherwise an
      // empty string is returned.
      if (recordTypeProperties.length != 2) {
        return "";
      }
      return recordTypeProperties[1];
    }
    return "";
  }
}
