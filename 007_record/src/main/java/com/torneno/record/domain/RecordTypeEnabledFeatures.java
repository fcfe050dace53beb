package com.torneno.record.domain;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A collection of all the features that can be enabled or disabled for a record type. Allows for 
 * conversion between a list of the enabled features for a record type and a long bit mask. 
 */
public final class RecordTypeEnabledFeatures {

	public static final String RECORD_ACTION_UUIDS = "recordActionUuids";
	public static final String RECORD_ACTION_REFERENCE_KEYS = "recordActionReferenceKeys";
	public static final String USER_FILTER_UUIDS = "userFilterUuids";
	public static final String MODERN_EXPRESSION_BACKED_RECORD = "modernExpressionBackedRecord";
	public static final String RTD_FIELD_REFERENCES = "rtdFieldReferences";
	public static final String COMBINED_RLS_DEFAULT_FILTERS = "combinedRlsAndDefaultFilters";
	public static final String INCREASED_RELATED_RECORD_DATA_LIMIT = "increasedRelatedRecordDataLimit";
	public static final String RELATED_ACTION_CONTEXT_FIELD_DISCOVERY = "relatedActionContextFieldDiscovery";
	public static final String DISCOVERY_POST_PROCESSING = "discoveryPostProcessing";

	/**
	 * The position of each name in this list is its bit index: entry i maps to bit value 2^i. Only
	 * append new features at the end, because reordering or removing entries changes the meaning
	 * of every bitmask already stored.
	 */
	private static final List<String> features = 
			Lists.newArrayList(
					RECORD_ACTION_UUIDS,
					RECORD_ACTION_REFERENCE_KEYS,
					USER_FILTER_UUIDS,
					MODERN_EXPRESSION_BACKED_RECORD, 
					RTD_FIELD_REFERENCES,
					COMBINED_RLS_DEFAULT_FILTERS,
					INCREASED_RELATED_RECORD_DATA_LIMIT,
					RELATED_ACTION_CONTEXT_FIELD_DISCOVERY,
					DISCOVERY_POST_PROCESSING
			);

	/**
	 * These constants must stay below the features list. Static fields initialize in declaration
	 * order, and getBitMask reads features, which would still be null above its declaration.
	 */
	public static final long RECORD_ACTION_UUIDS_BITMASK = getBitMask(RECORD_ACTION_UUIDS);
	public static final long USER_FILTER_UUIDS_BITMASK = getBitMask(USER_FILTER_UUIDS);
	public static final long MODERN_EXPRESSION_BACKED_RECORD_BITMASK = getBitMask(MODERN_EXPRESSION_BACKED_RECORD);
	/**
	 * Combines two single-bit masks. RECORD_ACTION_UUIDS is index 0 (value 1) and
	 * USER_FILTER_UUIDS is index 2 (value 4), so this is 5.
	 */
	public static final long RECORD_ACTION_AND_USER_FILTER_UUIDS_BITMASK = RECORD_ACTION_UUIDS_BITMASK | USER_FILTER_UUIDS_BITMASK;
	public static final long RTD_FIELD_REFERENCES_BITMASK = getBitMask(RTD_FIELD_REFERENCES);
	public static final long COMBINED_RLS_DEFAULT_FILTERS_BITMASK = getBitMask(COMBINED_RLS_DEFAULT_FILTERS);
	public static final long INCREASED_RELATED_RECORD_DATA_LIMIT_BITMASK = getBitMask(INCREASED_RELATED_RECORD_DATA_LIMIT);
	public static final long RELATED_ACTION_CONTEXT_FIELD_DISCOVERY_BITMASK = getBitMask(RELATED_ACTION_CONTEXT_FIELD_DISCOVERY);
	public static final long DISCOVERY_POST_PROCESSING_BITMASK = getBitMask(DISCOVERY_POST_PROCESSING);

	/**
	 * Every known bit is set: with nine features this is 2^9 - 1 = 511.
	 */
	public static final long ALL_FEATURES_ENABLED = getBitMask(features);

	public static final long NO_FEATURES_ENABLED = 0L;

	private RecordTypeEnabledFeatures() {}

	/**
	 * Takes in a long representing the bit mask for a record type's enabled features. Translates this
	 * mask into the list of enabled features. 
	 * 
	 * This assumes that the order of {@code features} will always be the order in which 
	 * the bit ids are assigned to each feature. If the order of {@code features} is
	 * altered at any point, the bitmasks for any record types that already exist 
	 * will likely become invalid.
	 */
	public static List<String> getEnabledFeaturesList(long bitMask) {
		// A mask of 0 yields an empty list. Bits at or above features.size() are ignored.
		List<String> enabledFeaturesList = Lists.newArrayList();
		for (int i = 0; i < features.size(); i++) {
			String featureName = features.get(i);
			// Get the checked value based on the position of the current bit. 
			boolean isFeatureEnabled = ((bitMask >> i) & 1) != 0;
			if (isFeatureEnabled) {
				enabledFeaturesList.add(featureName);
			}
		}
		return enabledFeaturesList;
	}

	/**
	 * Utility method to check if a given RTD feature is enabled based on the value of a record type's
	 * enabledFeatures field.
	 */
	public static boolean isFeatureEnabled(long enabledFeatures, long targetFeature) {
		// True if any bit of targetFeature is set, so a combined mask such as
		// RECORD_ACTION_AND_USER_FILTER_UUIDS_BITMASK matches when either feature is enabled.
		return (enabledFeatures & targetFeature) != 0;
	}

	/**
	 * Takes in a list of the enabled features for a record type and translates it into the 
	 * long value for the bitmask for the record. 
	 * 
	 * This assumes that the order of {@code features} will always be the order in which 
	 * the bit ids are assigned to each feature. If the order of {@code features} is
	 * altered at any point, the bitmasks for any record types that already exist 
	 * will likely become invalid.
	 */
	public static long getBitMask(List<String> enabledFeaturesList) {
		// A null list means no features. An empty list also gives 0.
		if (enabledFeaturesList == null) {
			return 0;
		}

		long bitMask = 0;
		// Iterating over the known features means unknown names in the input are ignored and
		// duplicates set their bit only once.
		for (int i = 0; i < features.size(); i++) {
			String featureName = features.get(i);
			boolean isFeatureEnabled = enabledFeaturesList.contains(featureName);
			if (isFeatureEnabled) {
				// Math.pow returns a double, and the compound assignment narrows it back to long.
				// For example, index 3 adds 8.
				bitMask += Math.pow(2, i);
			}
		}
		return bitMask;
	}

	/**
	 * Overloaded method for getting the bitmask for a single feature at a time. Callers should use
	 * the list overload instead if they have more than one feature to analyze. 
	 * 
	 * Returns 0 if enabledFeature is null or corresponds to a string not found in the
	 * features list. 
	 */
	public static long getBitMask(String enabledFeature) {
		if (enabledFeature == null) {
			return 0;
		}

		long bitMask = 0;
		// indexOf returns -1 for an unknown name, which leaves the mask at 0.
		int featureEnabledIndex = features.indexOf(enabledFeature);
		if (featureEnabledIndex >= 0) {
			bitMask += Math.pow(2, featureEnabledIndex);
		}
		return bitMask;
	}
}
