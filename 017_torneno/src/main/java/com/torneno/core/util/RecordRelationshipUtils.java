/*
 * Strips the marker that sets relationship query info apart from field query info.
 */
package com.torneno.core.util;

/** Helpers for relationship query info ("&rel1/rel2"). */
public final class RecordRelationshipUtils {
  /** Marks query info that names a relationship rather than a field. */
  public static final String RELATIONSHIP_QUERY_INFO_PREFIX = "&";

  private RecordRelationshipUtils() {
  }

  /** The relationship path without its leading "&". */
  public static String removePrefixFromRelationshipQueryInfo(String queryInfo) {
    // Null, or text without the marker, comes back unchanged. Only one leading "&" is removed, so
    // "&rel1/rel2" gives "rel1/rel2".
    return queryInfo != null && queryInfo.startsWith(RELATIONSHIP_QUERY_INFO_PREFIX)
        ? queryInfo.substring(RELATIONSHIP_QUERY_INFO_PREFIX.length()) : queryInfo;
  }
}
