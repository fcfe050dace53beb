/*
 * Static helpers that interpret record query info strings and map query enums onto the data
 * client's query function keywords. A query info string beginning with "&" names a relationship
 * path; one that holds "/" names a field reached through relationships. getRelationshipInfoPath
 * splits a query info into relationship names and resolves them through RecordRelationshipService,
 * and isNToMany checks the resolved path. The aggregation mapping and wrapFunctionCall turn an
 * AggregationFunction into a callable Query.Function over a property.
 */
package com.torneno.record.query;

import com.appian.data.client.api.query.Property;
import com.appian.data.client.api.query.Query;
import com.torneno.common.query.AggregationFunction;
import com.torneno.common.query.GroupingFunction;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.cognitect.transit.Keyword;

import java.util.Collections;
import java.util.List;

public final class AdsRecordQueryUtils {

  public static final String INVALID_SYNC_ERROR_DELIMITER = ", ";
  public static final String ADDED_ID_ALIAS = "::id-alias::";

  /**
   * The class holds only static members, so the private constructor blocks instantiation.
   */
  private AdsRecordQueryUtils() {
  }

  /**
   * Returns true if the given fieldQueryInfo is related record field (not computed).
   */
  public static boolean isRelatedRecordField(String fieldQueryInfo) {
    // Example: "rel/field" gives true, while "&rel/field" gives false because the "&" marks a
    // relationship query info rather than a field.
    return fieldQueryInfo.contains("/") && !fieldQueryInfo.contains("&");
  }

  /**
   * Returns whether the field with the uuid is a field with calculation type == QUERYTIME custom field.
   */
  public static boolean isQueryTimeCustomField(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, String fieldUuid) {
    // A record type with no source configuration gives false. Otherwise a custom field matches
    // only when both its uuid and its QUERY_TIME calculation type agree.
    return recordTypeDefinition.getSourceConfiguration() != null && recordTypeDefinition.getSourceConfiguration().getCustomFieldsReadOnly().stream()
        .anyMatch(customField -> customField.getUuid().equals(fieldUuid) && isQueryTimeCustomField(customField));
  }

  public static boolean isQueryTimeCustomField(ReadOnlyRecordSourceField customField) {
    return RecordFieldCalculationType.QUERY_TIME.equals(customField.getFieldCalculationType());
  }

  public static boolean isNToMany(String queryInfo,
      SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
      RecordRelationshipService recordRelationshipService,
      SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    List<RecordRelationshipInfo> relationshipInfoPath = getRelationshipInfoPath(queryInfo, baseRecordTypeDefinition,
        recordRelationshipService, recordTypeResolver);
    // True when at least one relationship along the resolved path is N-to-many. An empty path, as
    // for "&" alone, gives false.
    return relationshipInfoPath.stream().map(RecordRelationshipInfo::getRecordRelationship)
        .map(ReadOnlyRecordRelationship::getRelationshipType).anyMatch(RelationshipType::isNToMany);
  }

  public static List<RecordRelationshipInfo> getRelationshipInfoPath(String queryInfo,
      SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
      RecordRelationshipService recordRelationshipService,
      SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    try {
      // Failures to resolve the path become a runtime error with QUERY_VALIDATOR_INVALID_FIELD
      // carrying the whole query info, so callers deal with a single error type.
      List<String> relationshipPath = getRelationshipPathFromQueryInfo(queryInfo);
      return recordRelationshipService.getRelationshipInfoPathWithResolver(relationshipPath, baseRecordTypeDefinition,
          recordTypeResolver);
    } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, new Object[] {queryInfo});
    }
  }

  public static Keyword getAdsGroupingFunction(GroupingFunction groupingFunction) {
    // A null input and any enum value missing from the switch throw UnsupportedOperationException
    // rather than returning null.
    if (groupingFunction == null) {
      throw new UnsupportedOperationException("Grouping function should not be null");
    }
    switch (groupingFunction) {
      case DAY_OF_MONTH:
        return Query.Function.DAY;
      case HOUR_OF_DAY:
        return Query.Function.HOUR;
      case MINUTE_OF_HOUR:
        return Query.Function.MINUTE;
      case MONTH_OF_YEAR:
      // MONTH_OF_YEAR and MONTH both map to the same MONTH function.
      case MONTH:
        return Query.Function.MONTH;
      case YEAR:
        return Query.Function.YEAR;
      default:
        throw new UnsupportedOperationException(String.valueOf(groupingFunction));
    }
  }

  public static Keyword getAdsReductionFunction(AggregationFunction reductionFunction) {
    if (reductionFunction == null) {
      throw new UnsupportedOperationException("Reduction function should not be null");
    }
    switch (reductionFunction) {
      case SUM:
        return Query.Function.SUM;
      case COUNT:
        return Query.Function.COUNT;
      case DISTINCT_COUNT:
        // DISTINCT_COUNT maps only to DISTINCT, which does not count by itself; wrapFunctionCall
        // adds the outer COUNT.
        return Query.Function.DISTINCT;
      case MAX:
        return Query.Function.MAX;
      case MIN:
        return Query.Function.MIN;
      case AVG:
        return Query.Function.AVG;
      default:
        throw new UnsupportedOperationException(String.valueOf(reductionFunction));
    }
  }

  public static Query.Function wrapFunctionCall(AggregationFunction reductionFunction, Property relatedProp) {
    // The function is built before the check, so for DISTINCT_COUNT it is DISTINCT(prop). The
    // result is then COUNT(DISTINCT(prop)); for SUM it is just SUM(prop).
    Query.Function function = Query.Function.of(getAdsReductionFunction(reductionFunction), new Object[] {relatedProp});
    if (AggregationFunction.DISTINCT_COUNT.equals(reductionFunction)) {
      //use Count(Distinct(relatedProp)) for distinct count calls
      return Query.Function.of(getAdsReductionFunction(AggregationFunction.COUNT), new Object[] {function});
    } else {
      return function;
    }
  }

  public static boolean isRelationshipQueryInfo(String queryInfo) {
    return queryInfo.startsWith("&");
  }

  public static String removeRelationshipQueryInfoPrefix(String queryInfo) {
    // Only the first "&" is removed. Callers check isRelationshipQueryInfo first, so that "&" is
    // the leading prefix.
    return queryInfo.replaceFirst("&", "");
  }

  public static List<String> getRelationshipPathFromQueryInfo(String queryInfo) {
    if (isRelationshipQueryInfo(queryInfo)) {
      // A bare "&" refers to the base record source itself and has no relationships, so the path
      // is empty.
      if ("&".equals(queryInfo)) {
        // non-related record sources
        return Collections.emptyList();
      }
      // has prefix. should be removed first
      return new RecordPropertyQueryInfo(removeRelationshipQueryInfoPrefix(queryInfo)).getQueryInfoAsList();
    }
    // A query info without the prefix names a field, so only the relationship part leading to the
    // property, as RecordPropertyQueryInfo reports it, is returned.
    return new RecordPropertyQueryInfo(queryInfo).getRelationshipPathToProperty();
  }

}
