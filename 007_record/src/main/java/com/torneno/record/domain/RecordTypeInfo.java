/*
 * Collects the qualified XML name of a record type and the string names of its properties as
 * constants, with no state or logic. The class cannot be instantiated, so every member is reached
 * statically. Some names are joined into dotted group-by paths, and a selection of names plus
 * literal audit paths forms the immutable set PROPERTIES_WHICH_CANNOT_REFERENCE_DATATYPES.
 */
package com.torneno.record.domain;

import com.google.common.collect.ImmutableSet;

import javax.xml.namespace.QName;

public final class RecordTypeInfo {

  /**
   * The private constructor keeps the class a pure holder of constants, since nothing can create
   * an instance.
   */
  private RecordTypeInfo() {}
  
  /**
   * Pairs a fixed types namespace with the local part RecordType. RecordTypePropertySource and
   * RelatedRecordUserFilterSort declare the same namespace in their XmlType annotations.
   */
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "RecordType");
  
  /**
   * Each value is the literal property name. Renaming a constant is harmless, but changing its
   * string changes the name that every user of the constant refers to.
   */
  public static final String PROP_ID = "id";
  public static final String PROP_UUID = "uuid";
  public static final String PROP_URL_STUB = "urlStub";
  public static final String PROP_NAME = "name";
  public static final String PROP_PLURAL_NAME = "pluralName";
  public static final String PROP_DESCRIPTION = "description";
  public static final String PROP_FIELDS = "fieldCfgs";
  public static final String PROP_DETAIL_VIEW_CONFIGS = "detailViewCfgs";
  public static final String PROP_ENABLED_FEATURES = "enabledFeatures";
  public static final String PROP_DEFAULT_FILTERS = "defaultFilters";
  public static final String PROP_RELATED_ACTIONS = "relatedActionCfgs";
  /**
   * Constant names do not always match their strings: PROP_SOURCE_TYPE is sourceTypeStr and
   * PROP_SOURCE_UUID is sourceUuidStr. Check the value, not the constant name, when searching for
   * a property.
   */
  public static final String PROP_SOURCE_TYPE = "sourceTypeStr";
  public static final String PROP_SYNCED_SOURCE_TYPE = "syncedSourceType";
  public static final String PROP_SYNCED_SOURCE_SUBTYPE = "syncedSourceSubType";
  public static final String PROP_SYNCED_SOURCE_UUID = "syncedSourceUuid";
  public static final String PROP_SOURCE_UUID = "sourceUuidStr";
  public static final String PROP_ROLE_MAP = "roleMap";
  public static final String PROP_IS_SYSTEM = "isSystem";
  public static final String PROP_SECURITY = "security";
  public static final String PROP_DATA_SRC_EXPR = "dataSrcExpr";
  public static final String PROP_LIST_VIEW_SRC_EXPR = "listViewSrcExpr";
  public static final String PROP_RECORD_VIEW_SRC_EXPR = "recordViewSrcExpr";
  public static final String PROP_FACETS_LIST_EXPR = "facetsListExpr";
  public static final String PROP_DEFAULT_FILTERS_EXPR = "defaultFiltersExpr";
  public static final String PROP_HIDE_LATEST_NEWS = "hideLatestNews";
  public static final String PROP_VERSION_UUID = "versionUuid";
  public static final String PROP_IS_EXPORTABLE = "isExportable";
  public static final String PROP_RECORD_LIST_ACTIONS = "recordListActionsCfgs";
  public static final String PROP_ICON_ID_SOURCE = "iconIdSource";
  public static final String PROP_ICON_ID_SOURCE_BYTE = "iconIdSourceByte";
  public static final String PROP_ICON_ID = "iconId";
  public static final String PROP_ICON_COLOR_SOURCE = "iconColorSource";
  public static final String PROP_ICON_COLOR_SOURCE_BYTE = "iconColorSourceByte";
  public static final String PROP_ICON_COLOR_EXPR = "iconColorExpr";
  public static final String PROP_STATIC_ICON_COLOR = "staticIconColor";
  public static final String PROP_LIST_AUTO_REFRESH = "listAutoRefreshInterval";
  public static final String PROP_IS_VISIBLE_IN_RECORD_TYPE_LIST = "isVisibleInRecordTypeList";
  public static final String PROP_IS_VISIBLE_IN_DATA_FABRIC = "isVisibleInDataFabric";
  public static final String PROP_RECORD_ACTION_LAUNCH_TYPE = "recordActionLaunchType";
  public static final String PROP_IMPORTANCE_SCORE = "importanceScore";
  public static final String PROP_SOURCE_CONFIGURATIONS = "sourceCfgs";
  public static final String PROP_SYNCED_SOURCE_TYPE_BYTE = "sourceTypeByte";
  public static final String PROP_SOURCE_UUID_IN_SOURCE_CFG = "sourceUuid";
  public static final String PROP_SOURCE_SUBTYPE_BYTE = "sourceSubTypeByte";
  /**
   * These are dotted paths built by prefixing a literal syncedSourceType. to a source
   * configuration field name. For example, PROP_SYNCED_SOURCE_GROUP_BY is
   * syncedSourceType.sourceTypeByte and PROP_SYNCED_SOURCE_UUID_GROUP_BY is
   * syncedSourceType.sourceUuid. The prefix is not built from PROP_SYNCED_SOURCE_TYPE, so changing
   * that constant leaves these paths as they are.
   */
  public static final String PROP_SYNCED_SOURCE_GROUP_BY = "syncedSourceType." + RecordTypeInfo.PROP_SYNCED_SOURCE_TYPE_BYTE;
  public static final String PROP_SYNCED_SOURCE_UUID_GROUP_BY = "syncedSourceType." + RecordTypeInfo.PROP_SOURCE_UUID_IN_SOURCE_CFG;
  public static final String PROP_SYNCED_SOURCE_SUBTYPE_GROUP_BY = "syncedSourceType." + RecordTypeInfo.PROP_SOURCE_SUBTYPE_BYTE;
  public static final String PROP_HIDE_NEWS_VIEW = "hideNewsView";
  public static final String PROP_HIDE_RELATED_ACTIONS_VIEW = "hideRelatedActionsView";
  public static final String PROP_SHOW_SEARCH_BOX = "showSearchBox";
  public static final String PROP_USES_ROLLING_SYNC_LIMIT = "usesRollingSyncLimit";
  public static final String PROP_USES_RECOVERY_SYNC = "usesRecoverySync";
  public static final String PROP_IS_SCHEDULED_INDEXING_ENABLED = "isScheduledIndexingEnabled";
  public static final String PROP_RECORD_EVENTS = "recordEventsConfig";


  /**
   * The set mixes constants from this class with literal auditInfo paths that have no constant
   * here. Membership is by exact string, so a nested path is listed separately from its parent, as
   * with auditInfo.createdByUser and auditInfo.createdByUser.id. Names such as fieldCfgs,
   * dataSrcExpr and the group-by paths are not in the set.
   */
  public static final ImmutableSet<String> PROPERTIES_WHICH_CANNOT_REFERENCE_DATATYPES =
      ImmutableSet.of(
          RecordTypeInfo.PROP_ID,
          RecordTypeInfo.PROP_UUID,
          RecordTypeInfo.PROP_URL_STUB,
          RecordTypeInfo.PROP_NAME,
          RecordTypeInfo.PROP_PLURAL_NAME,
          RecordTypeInfo.PROP_DESCRIPTION,
          RecordTypeInfo.PROP_ROLE_MAP,
          RecordTypeInfo.PROP_IS_SYSTEM,
          RecordTypeInfo.PROP_SECURITY,
          "auditInfo.createdTsLong",
          "auditInfo.createdByUser",
          "auditInfo.createdByUser.id",
          "auditInfo.updatedTsLong",
          "auditInfo.updatedByUser",
          "auditInfo.updatedByUser.id",
          RecordTypeInfo.PROP_SOURCE_TYPE,
          RecordTypeInfo.PROP_HIDE_LATEST_NEWS,
          RecordTypeInfo.PROP_VERSION_UUID,
          RecordTypeInfo.PROP_RECORD_LIST_ACTIONS,
          RecordTypeInfo.PROP_ICON_ID_SOURCE,
          RecordTypeInfo.PROP_ICON_ID,
          RecordTypeInfo.PROP_ICON_COLOR_EXPR,
          RecordTypeInfo.PROP_STATIC_ICON_COLOR,
          RecordTypeInfo.PROP_LIST_AUTO_REFRESH,
          RecordTypeInfo.PROP_IS_VISIBLE_IN_RECORD_TYPE_LIST,
          RecordTypeInfo.PROP_RECORD_ACTION_LAUNCH_TYPE,
          RecordTypeInfo.PROP_IMPORTANCE_SCORE,
          RecordTypeInfo.PROP_ENABLED_FEATURES,
          RecordTypeInfo.PROP_HIDE_NEWS_VIEW,
          RecordTypeInfo.PROP_HIDE_RELATED_ACTIONS_VIEW,
          RecordTypeInfo.PROP_USES_ROLLING_SYNC_LIMIT,
          RecordTypeInfo.PROP_IS_VISIBLE_IN_DATA_FABRIC,
          RecordTypeInfo.PROP_USES_RECOVERY_SYNC,
          RecordTypeInfo.PROP_IS_SCHEDULED_INDEXING_ENABLED
      );
}
