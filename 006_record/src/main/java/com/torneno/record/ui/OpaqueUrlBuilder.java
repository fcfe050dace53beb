package com.torneno.record.ui;

import com.torneno.record.data.RecordService;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.record.service.RecordTypeService;
import com.torneno.tempo.tasks.TaskId;
import com.torneno.type.refs.RecordReferenceRef;

/**
 * Each make...Opaque method has a make...Transparent counterpart that takes the opaque string it
 * produces.
 */
public interface OpaqueUrlBuilder {

  /**
   * Given a record type, converts a record's transparent reference to an opaque reference.
   * @param recordType
   * @param transparentRecordId string representing the primary key
   * @return opaque record id
   * @throws Exception
   */
  public String makeRecordUrlOpaque(RecordTypeSummary recordType, String transparentRecordId) throws Exception;
  /**
   * Given a record type, converts a record's opaque reference to a transparent reference.
   * @param recordType
   * @param opaqueRecordId
   * @return the record's transparent reference
   * @throws Exception
   */
  public String makeRecordUrlTransparent(RecordTypeSummary recordType, String opaqueRecordId) throws Exception;

  /**
   * Resolves both the record type and the record id from the opaque id alone, using the given
   * services.
   */
  public RecordId<RecordTypeWithDefaultFilters> makeRecordUrlTransparent(RecordTypeService recordTypeSvc, RecordService recordSvc, String opaqueRecordId) throws Exception;

  /**
   * Unlike most methods here, this declares no checked exception.
   */
  public String makeRecordReferenceOpaque(RecordReferenceRef recordRef);
  /**
   * Expects a string produced by makeRecordReferenceOpaque.
   */
  public RecordReferenceRef makeRecordReferenceTransparent(String opaqueId) throws Exception;

  /**
   * Returns an opaque tuple of the content id and version id
   * for content types that can be considered content objects (ie: datatypes,
   * rules, record types).
   */
  public String makeContentIdOpaque(Long contentId, Integer versionId) throws Exception;

  /**
   * Given an opaque tuple containing the content id and version id,
   * returns an object with the decrypted content id and version id
   */
  public OpaqueUrlBuilderImpl.ContentIdentifierTuple makeContentUrlTransparent(String opaqueContentId) throws Exception;

  /**
   * Returns an opaque identifier containing the uuid and version id
   * for types that are represented by their uuids (ie: applications, interfaces).
   */
  public String makeContentUuidWithTypeOpaque(ContentUuidWithType contentUuidWithType);

  /**
   * Given an opaque identifier containing a uuid and version id,
   * returns an object with the decrypted uuid and version id
   */
  public ContentUuidWithType makeContentUuidWithTypeTransparent(String opaqueUuidWithVersion) throws Exception;

  /**
   * Given a TaskId, returns its opaque identifier
   */
  public String makeTaskIdOpaque(TaskId taskId) throws Exception;

  /**
   * Given an opaque taskId, returns the TaskId
   * @param opaqueTaskId
   * @return the decrypted TaskId
   */
  public TaskId makeTaskIdTransparent(String opaqueTaskId);

  /**
   * Produces an opaque string for a process model id. makeProcessModelIdTransparent takes that
   * string.
   */
  public String makeProcessModelIdOpaque(Long processModelId) throws Exception;

  /**
   * Declares no checked exception, unlike makeProcessModelIdOpaque.
   */
  public Long makeProcessModelIdTransparent(String opaqueProcessModelId);

  /**
   * Converts an external system key into its opaque format.
   * @param externalSystemKey
   * @return the opaque key
   */
  public String makeExternalSystemKeyOpaque(String externalSystemKey);

   /**
    * Converts external system key into its transparent format.
    * @param opaqueExternalSystemKey - opaque external system key of the same form and signature returned by makeExternalSystemKeyOpaque
    * @return the decrypted key
    * @throws Exception
    */
  public String makeExternalSystemKeyTransparent(String opaqueExternalSystemKey) throws Exception;

  /**
   * Given ids of analytics or related action, returns an encoded uuid
   * @param type
   * @param id
   * @return the encoded uuid
   * @throws Exception
   */
  public String makeActionUuidOpaque(Long type, String id) throws Exception;

  /**
   * Given an encoded uuid for analytics or related action, returns the decoded
   * type and id
   * @param uuid
   * @return tuple of ActionIdentifier and Action id
   * @throws Exception
   */
  public OpaqueUrlBuilderImpl.ActionIdentifierTuple makeActionUuidTransparent(String uuid) throws Exception;


}
