package com.torneno.record.query;

import com.appian.data.client.Query;
import com.torneno.common.query.AggregationFilter;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.types.ads.Property;

import java.util.List;
import java.util.function.Function;

/**
 * This interface is used to build related properties corresponding to record type relationship information
 */
public interface AdsRelatedPropertyBuilder {

  /**
   * Used to generate related property object that contains the relationshipInfoChain and requested aggregatedProperties. This object represents one related property,
   * with the target property provided through the aggregatedProperties objects
   *
   * @param relationshipInfoChain Chain of relationship info objects containing relationship UUID and direction required to identify related property
   * @param aggregatedProperties  List of aggregation filters indicating the target relationship related field the filter is against
   * @param propertyMapper        Function to map {@link com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType} into {@link com.torneno.types.ads.Property}
   * @return Related prop representing the input relationships
   */
  Query.RelatedProp buildRelatedProp(List<RecordRelationshipInfo> relationshipInfoChain, List<AggregationFilter> aggregatedProperties, Function<SupportsReadOnlyReplicatedRecordType, Property> propertyMapper);

  /** Sets the resolver used for the record types of the following builds. */
  void setRecordTypeResolver(SupportsReplicatedRecordTypeResolver recordTypeResolver);

}
