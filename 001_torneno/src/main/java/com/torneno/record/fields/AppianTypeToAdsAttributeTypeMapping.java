package com.torneno.record.fields;

import com.appian.data.schema.AdsAttributeType;
import com.torneno.type.AppianTypeLong;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * An enum backed map of some of the AppianTypeLongs and their corresponding ADS
 * AdsAttributeType values.
 * 
 * Note: this is NOT used to map between the namespaced types in Source types
 * (e.g. SAIL_DATE vs. DATE). We assume that any differences between the
 * namespaced vs. non-namespaced types will be managed by explicit fetch rules
 * that prevent that difference/conflict. Otherwise, we'd be swallowing up those
 * SAIL_DATE columns when instead we should be treating them as invalid and
 * requiring intervention
 */
public enum AppianTypeToAdsAttributeTypeMapping {
  BOOLEAN(AppianTypeLong.BOOLEAN, AdsAttributeType.Boolean),
  INT(AppianTypeLong.INTEGER, AdsAttributeType.Integer),
  /**
   * GROUP shares the Integer ADS type with INT, as USERNAME shares String with TEXT. The mapping
   * is many-to-one, so it cannot be reversed from an ADS type.
   */
  GROUP(AppianTypeLong.GROUP, AdsAttributeType.Integer),
  DOUBLE(AppianTypeLong.DOUBLE, AdsAttributeType.Double),
  TEXT(AppianTypeLong.STRING, AdsAttributeType.String),
  USERNAME(AppianTypeLong.USERNAME, AdsAttributeType.String),
  DATE(AppianTypeLong.DATE, AdsAttributeType.Date),
  TIME(AppianTypeLong.TIME, AdsAttributeType.Time),
  TIMESTAMP(AppianTypeLong.TIMESTAMP, AdsAttributeType.Timestamp),
  EXPRESSION(AppianTypeLong.EXPRESSION, AdsAttributeType.Expression);

  private final Long appianTypeId;
  private final AdsAttributeType adsAttributeType;

  /**
   * Keyed by Appian type id and filled once by the static block below. This runs after every
   * constant is constructed, because enum constants are always initialized first.
   */
  private static final Map<Long, AdsAttributeType> ADS_ATTRIBUTE_TYPE_MAP = new HashMap<>();

  static {
    for (AppianTypeToAdsAttributeTypeMapping type : AppianTypeToAdsAttributeTypeMapping.values()) {
      // A repeated Appian type id would silently replace the earlier constant's entry with the
      // later one, so each id must appear only once.
      ADS_ATTRIBUTE_TYPE_MAP.put(type.getAppianTypeId(), type.getAdsAttributeType());
    }
  }

  /**
   * Map of appian typeIds and the corresponding ADS AdsAttributeType value
   * 
   * @param appianTypeId the appian typeId to map to the attribute type in ADS
   * @param adsAttributeType the ADS AdsAttributeType id corresponsing to the
   *        type
   */
  private AppianTypeToAdsAttributeTypeMapping(Long appianTypeId, AdsAttributeType adsAttributeType) {
    this.appianTypeId = appianTypeId;
    this.adsAttributeType = adsAttributeType;
  }

  public Long getAppianTypeId() {
    return this.appianTypeId;
  }

  public AdsAttributeType getAdsAttributeType() {
    return this.adsAttributeType;
  }

  /**
   * A null or unmapped id gives Optional.empty() rather than throwing, since the HashMap simply
   * returns null for it.
   */
  public static Optional<AdsAttributeType> getAdsAttributeType(Long appianTypeId) {
    return Optional.ofNullable(ADS_ATTRIBUTE_TYPE_MAP.get(appianTypeId));
  }
}
