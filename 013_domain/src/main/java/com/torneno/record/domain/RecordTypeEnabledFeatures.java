package com.torneno.record.domain;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * This class provides access to a map of features that are either enabled or disabled for a given record type.
 *
 * To add a new feature, add a constant String with the proper value, append it to the features list, and add a
 * constant holding the applicable bitMask.
 */
public final class RecordTypeEnabledFeatures {

  /** The actions' UUID features */
  public static final String RECORD_ACTION_UUIDS = "recordActionUuids";

  /** Record action reference features */
  public static final String RECORD_ACTION_REFERENCE_KEYS = "recordActionReferenceKeys";

  /** User filter features */
  public static final String USER_FILTER_UUIDS = "userFilterUuids";

  /** Modern expression-backed record */
  public static final String MODERN_EXPRESSION_BACKED_RECORD = "modernExpressionBackedRecord";

  /** RTD field references in record type */
  public static final String RTD_FIELD_REFERENCES = "rtdFieldReferences";

  /** Combined RLS and default filters */
  public static final String COMBINED_RLS_DEFAULT_FILTERS = "combinedRlsAndDefaultFilters";

  /** Increased related record data limit */
  public static final String INCREASED_RELATED_RECORD_DATA_LIMIT = "increasedRelatedRecordDataLimit";

  /** Record context field discovery for related record actions */
  public static final String RELATED_ACTION_CONTEXT_FIELD_DISCOVERY = "relatedActionContextFieldDiscovery";

  /** List of all features that are included. The order of this list represents bit positions in a bit mask. */
  private static final List<String> features = Lists.newArrayList(
      RECORD_ACTION_UUIDS,
      RECORD_ACTION_REFERENCE_KEYS,
      USER_FILTER_UUIDS,
      MODERN_EXPRESSION_BACKED_RECORD,
      RTD_FIELD_REFERENCES,
      COMBINED_RLS_DEFAULT_FILTERS,
      INCREASED_RELATED_RECORD_DATA_LIMIT,
      RELATED_ACTION_CONTEXT_FIELD_DISCOVERY
  );

  /**
   * These initializers call getBitMask, which reads features, so the features list must stay
   * declared above them; static initializers run in textual order. Each mask is 2 to the power of
   * the list index, so reordering or inserting features changes every later mask.
   */
  public static final long RECORD_ACTION_UUIDS_BITMASK = getBitMask(RECORD_ACTION_UUIDS);
  public static final long USER_FILTER_UUIDS_BITMASK = getBitMask(USER_FILTER_UUIDS);
  public static final long MODERN_EXPRESSION_BACKED_RECORD_BITMASK = getBitMask(MODERN_EXPRESSION_BACKED_RECORD);

  /** Combined bitmask of the record action UUIDs and user filter UUIDs features */
  public static final long RECORD_ACTION_AND_USER_FILTER_UUIDS_BITMASK = RECORD_ACTION_UUIDS_BITMASK | USER_FILTER_UUIDS_BITMASK;

  public static final long RTD_FIELD_REFERENCES_BITMASK = getBitMask(RTD_FIELD_REFERENCES);

  public static final long COMBINED_RLS_DEFAULT_FILTERS_BITMASK = getBitMask(COMBINED_RLS_DEFAULT_FILTERS);

  public static final long INCREASED_RELATED_RECORD_DATA_LIMIT_BITMASK = getBitMask(INCREASED_RELATED_RECORD_DATA_LIMIT);

  public static final long RELATED_ACTION_CONTEXT_FIELD_DISCOVERY_BITMASK = getBitMask(RELATED_ACTION_CONTEXT_FIELD_DISCOVERY);

  /** All Enabled/Disabled */
  public static final long ALL_FEATURES_ENABLED = getBitMask(features);
  /**
   * A compile-time constant, so the getBitMask overloads can return it even while the constants
   * above are still being initialized.
   */
  public static final long NO_FEATURES_ENABLED = 0L;

  private RecordTypeEnabledFeatures() {}

  /**
   * Returns list of features that are enabled
   *
   * @param bitMask bitmask to check
   * @return List of enabled features
   */
  public static List<String> getEnabledFeaturesList(long bitMask) {
    List<String> enabledFeaturesList = Lists.newArrayList();
    for (int i = 0; i < features.size(); i ++) {
      String featureName = features.get(i);
      // Bit i maps to features.get(i), and bits above the list size are ignored. For example, mask
      // 5 (binary 101) yields recordActionUuids and userFilterUuids.
      boolean isFeatureEnabled = (((bitMask >> i) & 1) != 0);
      if (isFeatureEnabled) {
        enabledFeaturesList.add(featureName);
      }
    }
    return enabledFeaturesList;
  }

  /**
   * Returns whether any bit of the target feature is set in the flags of enabledFeatures.
   *
   * @param enabledFeatures the feature flags bitmask
   * @param targetFeature feature flag we want to determine if it's enabled or not
   * @return whether the target feature is enabled according to the features bitmask
   */
  public static boolean isFeatureEnabled(long enabledFeatures, long targetFeature) {
    // True when any bit overlaps, so a combined mask such as
    // RECORD_ACTION_AND_USER_FILTER_UUIDS_BITMASK reports either feature, not both.
    return (enabledFeatures & targetFeature) != 0;
  }

  /**
   * Returns the long bitmask from the list of enabled feature names
   *
   * @param enabledFeaturesList list of feature names
   * @return long bitmask
   */
  public static long getBitMask(List<String> enabledFeaturesList) {
    if (enabledFeaturesList == null) {
      return NO_FEATURES_ENABLED;
    }

    long bitMask = 0L;
    for (int i = 0; i < features.size(); i ++) {
      String featureName = features.get(i);
      // Unknown names are ignored, and a duplicated name still sets its bit only once.
      boolean isFeatureEnabled = enabledFeaturesList.contains(featureName);
      if (isFeatureEnabled) {
        // For example, recordActionUuids and modernExpressionBackedRecord give 1 + 8 = 9.
        bitMask += Math.pow(2, i);
      }
    }
    return bitMask;
  }

  /**
   * Returns the long bitmask from a single feature name string
   *
   * @param enabledFeature feature name
   * @return long bitmask
   */
  public static long getBitMask(String enabledFeature) {
    if (enabledFeature == null) {
      return NO_FEATURES_ENABLED;
    }

    long bitMask = 0L;
    int featureEnabledIndex = features.indexOf(enabledFeature);
    // A name not in features gives 0, the same as null.
    if (featureEnabledIndex >= 0) {
      bitMask += Math.pow(2, featureEnabledIndex);
    }
    return bitMask;
  }
}
