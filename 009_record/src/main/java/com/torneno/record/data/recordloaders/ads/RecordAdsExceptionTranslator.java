/*
 * Converts exceptions from the data client into the data sync error types. translateException
 * returns RecordDataSyncException unchanged, sends AdsException to translateAdsException and wraps
 * anything else as generic. translateAdsException chooses the type by exception class and error
 * code. For constraint errors with a record type, it queries the Attribute search space for the
 * attribute ids in the error params and matches their uuids against the replica metadata's
 * field-to-ADS-uuid map. It then names the first matching record field. Without a record type, or
 * when no field matches or the code is not handled, a constraint error becomes
 * TargetInvalidValueException.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsConstraintException;
import com.appian.data.client.AdsException;
import com.appian.data.client.AdsMergeConflictException;
import com.appian.data.client.AdsPermissionException;
import com.appian.data.client.AdsRequestTooLargeException;
import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.appian.data.client.Query.Filter;
import com.torneno.record.datasync.error.GenericDataSyncException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.TargetInvalidValueException;
import com.torneno.record.datasync.error.TargetRowTooBigException;
import com.torneno.record.datasync.error.TargetSystemFailureException;
import com.torneno.record.datasync.error.TargetValueNotUniqueException;
import com.torneno.record.datasync.error.TargetValueTooLongException;
import com.torneno.record.datasync.error.UniqueKeyException;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicaMetadataService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.types.ads.AttrRef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class RecordAdsExceptionTranslator {

  private static final String ATTR_IDS = "attrIds";
  private static final String ATTR_ID = "attrId";
  private static final String ATTR_VALUES = "attrValues";

  public static final String ADS_UNIQUE_CONSTRAINT_ERROR_CODE = "APNX-3-5000-001";

  private DataClient dataClient;
  private ReplicaMetadataService replicaMetadataService;

  public RecordAdsExceptionTranslator(DataClient dataClient, ReplicaMetadataService replicaMetadataService) {
    this.dataClient = dataClient;
    this.replicaMetadataService = replicaMetadataService;
  }

  public RecordDataSyncException translateException(Exception e) {
    return translateException(e, /*recordType=*/ null);
  }

  public RecordDataSyncException translateException(Exception e, SupportsReadOnlyReplicatedRecordType recordType) {
    if (e instanceof RecordDataSyncException) {
      return (RecordDataSyncException) e;
    }
    if (e instanceof AdsException) {
      return translateAdsException((AdsException) e, recordType);
    }
    return new GenericDataSyncException(e);
  }

  public RecordDataSyncException translateAdsException(AdsException e) {
    return translateAdsException(e, /*recordType=*/null);
  }

  public RecordDataSyncException translateAdsException(AdsException e, SupportsReadOnlyReplicatedRecordType recordType) {
    if (e instanceof AdsRequestTooLargeException) {
      return new TargetRowTooBigException(e);
    }

    if (e instanceof AdsMergeConflictException || (Object) e instanceof AdsPermissionException) {
      return new GenericDataSyncException(e);
    }

    // Only code APNX-3-1100-007 is reported as an invalid value; every other user-input code
    // becomes generic.
    if (e instanceof AdsUserInputException) {
      return "APNX-3-1100-007".equals(e.getCode())
          ? new TargetInvalidValueException(e)
          : new GenericDataSyncException(e);
    }

    if (e instanceof AdsConstraintException) {
      // Resolving fields costs one Attribute query plus a metadata lookup, so it happens only for
      // constraint errors and only when a record type is given.
      if (recordType != null) {
        List<ReadOnlyRecordSourceField> affectedFields = getAffectedFields(e, recordType);
        if (affectedFields.size() > 0) {
          // When several fields are affected, only the first in the metadata map's iteration order
          // is named.
          if ("APNX-3-5000-005".equals(e.getCode())) {
            return new TargetValueTooLongException(e, affectedFields.get(0).getFieldName());
          }

          if ("APNX-3-5000-002".equals(e.getCode())) {
            return new TargetValueNotUniqueException(e, affectedFields.get(0).getFieldName());
          }

          if (ADS_UNIQUE_CONSTRAINT_ERROR_CODE.equals(e.getCode())) {
            // The conflicting value comes from the attrValues param, which is only read on this
            // path.
            return new UniqueKeyException(e, affectedFields.get(0).getFieldName(),
                getUniqueConstraintFailureValue(e));
          }
        }
      }

      return new TargetInvalidValueException(e);
    }

    return new TargetSystemFailureException(e);
  }

  private List<ReadOnlyRecordSourceField> getAffectedFields(AdsException e, SupportsReadOnlyReplicatedRecordType recordType) {
    // Missing params, or params without usable attribute ids, yield an empty list without
    // querying.
    Map<String, Object> errorParams = (Map<String, Object>) e.getInfo().get("params");
    if (errorParams == null) {
      return new ArrayList<>();
    }
    Optional<Filter> affectedFieldsFilter = getAffectedFieldsFilter(errorParams);
    if (!affectedFieldsFilter.isPresent()) {
      return new ArrayList<>();
    }

    List<Map<String, Object>> resultSet = dataClient.query(Query.searchSpace("Attribute")
        .filter(affectedFieldsFilter.get())
        .project("uuid"));
    // Each result row is projected to its uuid only, giving the ADS uuids of the affected
    // attributes.
    List<String> uuids = resultSet.stream()
        .map(result -> (String) result.get("uuid"))
        .collect(Collectors.toList());

    ReadOnlyReplicaMetadata replicaMetadata = replicaMetadataService.getReplicaMetadata(recordType.getUuid());
    // Keeps each record field whose ADS uuid was returned. Every such field uuid must exist on the
    // record type, because Optional.get throws otherwise.
    return replicaMetadata.getShadowAttributesMetadataAsPojoReadOnly().getRecordFieldUuidToAdsUuidMap().entrySet()
        .stream()
        .filter(entry -> uuids.contains(entry.getValue()))
        .map(entry -> (ReadOnlyRecordSourceField) recordType.getReadOnlyRecordFieldByUuid(entry.getKey()).get())
        .collect(Collectors.toList());
  }

  private Optional<Filter> getAffectedFieldsFilter(Map<String, Object> errorParams) {
    // attrIds wins when both keys are present; for example, attrIds [4, 7] becomes the filter id
    // in {4, 7}, while an empty or null list gives no filter.
    if (errorParams.containsKey(ATTR_IDS)) {
      List<String> affectedAttributeIds = (List<String>) errorParams.get(ATTR_IDS);
      if (affectedAttributeIds == null || affectedAttributeIds.isEmpty()) {
        return Optional.empty();
      }
      return Optional
          .of(Filter.in(AttrRef.of("id"), new HashSet<Object>(affectedAttributeIds)));
    } else if (errorParams.containsKey(ATTR_ID)) {
      // A single attrId must be an Integer here, or the cast fails; for example, attrId 4 becomes
      // the filter id = 4.
      Integer affectedAttributeId = (Integer) errorParams.get(ATTR_ID);
      if (affectedAttributeId == null) {
        return Optional.empty();
      }
      return Optional.of(Filter.eq(AttrRef.of("id"), affectedAttributeId));
    } else {
      return Optional.empty();
    }
  }

  private String getUniqueConstraintFailureValue(AdsException e) {
    // params is non-null here because a field was resolved from it. The values are joined with a
    // comma and space, so ["a", 3] gives "a, 3".
    Map<String, Object> errorParams = (Map<String, Object>) e.getInfo().get("params");
    return ((List<Object>) errorParams.get(ATTR_VALUES)).stream()
        .map(Object::toString)
        .collect(Collectors.joining(", "));
  }
}
