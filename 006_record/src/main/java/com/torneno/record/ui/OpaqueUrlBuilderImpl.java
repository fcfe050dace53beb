/*
 * Turns internal identifiers into encrypted strings for URLs and back again. The identifiers
 * covered are content ids and versions, record stubs and ids, record references, task ids, process
 * model ids, external system keys, action UUIDs and typed content UUIDs. Each make...Opaque method
 * joins its parts into one plain string, mostly with "/" separators, and passes it to
 * makeUrlOpaque. Each make...Transparent method calls makeUrlTransparent and splits the result
 * again. Both directions depend on the one Cryptographer and on cutoffString, which the
 * constructor sets once, so an opaque value decodes correctly with a cryptographer that yields the
 * same cut prefix.
 */
package com.torneno.record.ui;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.data.RecordService;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidStateException;
import com.torneno.tempo.tasks.TaskCategory;
import com.torneno.tempo.tasks.TaskId;
import com.torneno.type.refs.RecordReferenceRef;
import com.torneno.type.refs.RecordReferenceRefImpl;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * The OpaqueUrlBuilderImpl uses a Cryptographer to protect URLs.
 * For example, {@link #makeContentIdOpaque} will take in
 * content identifiers such as 123/2 and convert it to an opaqued URL version,
 * which can be turned back into the original identifiers.
 */
public class OpaqueUrlBuilderImpl implements OpaqueUrlBuilder {
  /**
   * Charset name used to URL-encode and decode the UUID part of typed content identifiers.
   */
  private static final String UTF_8_ENCODING = "UTF-8";
  /**
   * Number of leading ciphertext characters cut off from opaque values;
   * the cut prefix is added back before decrypting.
   */
  private static final int CUTOFF = 21;
  /**
   * First CUTOFF characters of the ciphertext of a fixed probe string. Decoding prepends them to
   * every opaque value, which assumes every ciphertext from this cryptographer starts with these
   * same characters.
   */
  private final String cutoffString;
  private final Cryptographer cryptographer;

  /**
   * Encrypts the probe "get-cutoff" once to capture the shared prefix. Any failure is reported as
   * IllegalArgumentException, including a ciphertext shorter than 21 characters, which makes
   * substring throw; so a built instance always holds a 21-character cutoffString.
   */
  public OpaqueUrlBuilderImpl(KeyStoreConfig keyStoreConfig) {
    cryptographer = keyStoreConfig.getCryptographer(Cryptographer.KeyAlias.OPAQUE_URL);
    try {
      cutoffString = cryptographer.encrypt("get-cutoff").substring(0, CUTOFF);
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid cryptographer given");
    }
  }

  /**
   * Looks up the KeyStoreConfig bean from the application context.
   */
  @Deprecated
  public OpaqueUrlBuilderImpl() {
    this((KeyStoreConfig) ApplicationContextHolder.getBean(KeyStoreConfig.class));
  }

  @VisibleForTesting
  String makeUrlOpaque(String transparentUrl) throws Exception {
    // Drops the leading CUTOFF characters, which makeUrlTransparent restores from cutoffString;
    // for example, a 60-character ciphertext yields a 39-character opaque value, while a
    // ciphertext of at most 21 characters is returned whole.
    String encrypted = cryptographer.encrypt(transparentUrl);

    // Remove the prefix of the cut
    return encrypted.length() > CUTOFF ? encrypted.substring(CUTOFF) : encrypted;
  }

  @VisibleForTesting
  String makeUrlTransparent(String opaqueUrl) throws Exception {
    // Inverse of makeUrlOpaque; a corrupted or truncated value fails inside the cryptographer, and
    // its exception propagates to the caller.
    return cryptographer.decrypt(cutoffString + opaqueUrl);
  }

  @Override
  public String makeContentIdOpaque(Long contentId, Integer contentVersion) throws Exception {
    // Joins the parts as id/version, e.g. 123 and 2 give "123/2". A null argument throws
    // NullPointerException when it is unboxed.
    String concatenatedIdentifier = Long.toString(contentId) + "/" + Integer.toString(contentVersion);
    return makeUrlOpaque(concatenatedIdentifier);
  }

  @Override
  public ContentIdentifierTuple makeContentUrlTransparent(String opaqueContentId) throws Exception {
    String contentUrl = makeUrlTransparent(opaqueContentId);
    // Splits at the first slash, so "123/2" yields id 123 and version 2. A missing slash throws
    // InvalidStateException, and a non-numeric part throws NumberFormatException from valueOf.
    int slashIndex = contentUrl.indexOf('/');
    if (slashIndex == -1) {
      throw new InvalidStateException("Invalid URL");
    }
    String contentIdString = contentUrl.substring(0, slashIndex);
    String contentVersionString = contentUrl.substring(slashIndex + 1);
    Integer contentVersion = Integer.valueOf(contentVersionString);
    return new ContentIdentifierTuple(Long.valueOf(contentIdString), contentVersion);
  }

  /**
   * Value pair returned by makeContentUrlTransparent. Equality and hash compare both fields
   * null-safely, so instances work as map keys.
   */
  public static final class ContentIdentifierTuple {
    public final Long contentId;
    public final Integer versionId;

    public ContentIdentifierTuple(Long contentId, Integer versionId) {
      this.contentId = contentId;
      this.versionId = versionId;
    }

    @Override
    public boolean equals(Object other) {
      boolean result = false;
      if (other instanceof ContentIdentifierTuple) {
        ContentIdentifierTuple that = (ContentIdentifierTuple) other;
        result = Objects.equals(this.contentId, that.contentId) &&
                Objects.equals(this.versionId, that.versionId);
      }
      return result;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Standard 31-based combination; e.g. contentId 123 and versionId 2 give 31*(31*1+123)+2 =
      // 4776.
      result = prime * result + ((contentId == null) ? 0 : contentId.hashCode());
      result = prime * result + ((versionId == null) ? 0 : versionId.hashCode());
      return result;
    }
  }

  @Override
  public String makeRecordUrlOpaque(RecordTypeSummary recordType, String recordId) throws Exception {
    // based on the type, we create different string (type-base)
    String typeBasedString = recordType.getUrlStub() + "/" + recordId;
    // The url stub must not contain a slash, because both makeRecordUrlTransparent overloads split
    // at the first one.
    return makeUrlOpaque(typeBasedString);
  }

  @Override
  public String makeRecordUrlTransparent(RecordTypeSummary recordType, String recordId) throws Exception {
    // Returns everything after the first slash and discards the stub; the id may itself contain
    // slashes, e.g. "cases/a/b" gives "a/b".
    String typedBaseString = makeUrlTransparent(recordId);
    int slashIndex = typedBaseString.indexOf('/');
    if (slashIndex == -1) {
      throw new InvalidStateException("Invalid URL");
    }
    return typedBaseString.substring(slashIndex + 1);
  }

  @Override
  public RecordId<RecordTypeWithDefaultFilters> makeRecordUrlTransparent(RecordTypeService recordTypeService, RecordService recordService, String opaqueRecordId) throws Exception {
    // Decodes the stub/id pair and resolves the record type by stub with its default filters. It
    // then asks the record service to build the typed id, which needs the resolved type, so the
    // lookups run in this order.
    String typedBaseString = makeUrlTransparent(opaqueRecordId);
    int slashIndex = typedBaseString.indexOf('/');
    if (slashIndex == -1) {
      throw new InvalidStateException("Invalid URL");
    }

    String urlStub    = typedBaseString.substring(0, slashIndex);
    String stringId   = typedBaseString.substring(slashIndex + 1);

    RecordTypeWithDefaultFilters rt = recordTypeService.findByUrlStubWithDefaultFilters(urlStub);
    RecordId<RecordTypeWithDefaultFilters> recordId = recordService.getRecordId(stringId, rt);

    return recordId;
  }

  @Override
  public String makeRecordReferenceOpaque(RecordReferenceRef recordRef) {
    // Declares no checked exception, so any failure, including a non-String reference id failing
    // the cast, is rethrown as IllegalArgumentException.
    try {
      return makeUrlOpaque((String) recordRef.getId());
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public RecordReferenceRef makeRecordReferenceTransparent(String opaqueRecordRef) throws Exception {
    String recordRefId = makeUrlTransparent(opaqueRecordRef);
    // Only the id is recovered; the second constructor argument is null because the opaque form
    // carries nothing else.
    return new RecordReferenceRefImpl(recordRefId, null);
  }

  @Override
  public String makeTaskIdOpaque(TaskId taskId) throws Exception {
    Preconditions.checkNotNull(taskId);
    // The category's id prefix is joined directly to the numeric id with no separator added here;
    // makeTaskIdTransparent splits the result at the first dash.
    String transparentTaskId = taskId.getTaskCategory().getFeedEntryCategory().getIdPrefix() + taskId.getId();
    return makeUrlOpaque(transparentTaskId);
  }

  /*
   * A copied URL may get corrupted (e.g. lose "==" at the end), so a
   * decryption failure is reported as a task that could not be found.
   */
  @Override
  public TaskId makeTaskIdTransparent(String opaqueTaskId) {
    String taskIdString = null;
    try {
      taskIdString = makeUrlTransparent(opaqueTaskId);
    }
    catch(Exception e) {
      throw new AppianRuntimeException(new ObjectNotFoundException(opaqueTaskId, ErrorCode.TASK_URL_DECRYPTION_ERROR));
    }

        // Everything up to and including the first dash is the prefix, and the rest is the id:
        // e.g. "x-42" gives prefix "x-" and 42. With no dash, the prefix is empty and the whole
        // string is parsed as the id.
        int dashIndex = taskIdString.indexOf("-");
        Long taskLong = Long.valueOf(taskIdString.substring(dashIndex + 1, taskIdString.length()));
        TaskCategory taskCategory = TaskCategory.fromPrefix(taskIdString.substring(0, dashIndex + 1));
    return new TaskId(taskLong, taskCategory);
  }

  @Override
  public String makeProcessModelIdOpaque(Long processModelId) throws Exception {
    Preconditions.checkNotNull(processModelId);
    return makeUrlOpaque(processModelId.toString());
  }

  @Override
  public Long makeProcessModelIdTransparent(String opaqueProcessModelId) {
    try {
      // Decryption failures and number parsing failures alike become IllegalStateException, with
      // the opaque value in the message.
      return Long.valueOf(makeUrlTransparent(opaqueProcessModelId));
    } catch (Exception e) {
      throw new IllegalStateException("Could not make process model ID transparent [" + opaqueProcessModelId + "]", e);
    }
  }

  @Override
  public String makeExternalSystemKeyOpaque(String externalSystemKey) {
    try {
      // Wraps encryption failures in IllegalStateException, so callers handle no checked
      // exception.
      return makeUrlOpaque(externalSystemKey);
    } catch (Exception e) {
      throw new IllegalStateException("Could not make external system key opaque: [key=" + externalSystemKey + "]", e);
    }
  }

  @Override
  public String makeExternalSystemKeyTransparent(String opaqueExternalSystemKey) throws Exception {
    String transparentExternalSystemKey = null;
    try {
      // Only decryption failures are turned into InvalidStateException; the decrypted key is
      // returned as is.
      transparentExternalSystemKey = makeUrlTransparent(opaqueExternalSystemKey);
    } catch (Exception e) {
      throw new InvalidStateException("Invalid opaqued external system key: [key=" + opaqueExternalSystemKey + "]", e);
    }
    return transparentExternalSystemKey;
  }

  @Override
  public String makeActionUuidOpaque(Long appId, String actionUuid) throws Exception {
    Preconditions.checkNotNull(actionUuid);
    // For example, app 7 and uuid "abc" give "7/abc". appId is not null-checked, so a null value
    // throws NullPointerException here.
    String compoundId = appId.toString() + "/" + actionUuid;
    return makeUrlOpaque(compoundId);
  }
  
  @Override
  public ActionIdentifierTuple makeActionUuidTransparent(String opaqueActionUuid) throws Exception {
    String compoundId = makeUrlTransparent(opaqueActionUuid);
    // String.split drops trailing empty strings, so "7/abc" gives two parts. "7/" gives one part
    // and "7/a/b" gives three, and both are rejected.
    String[] split = compoundId.split("/");
    
    if (2 != split.length) {
      throw new InvalidStateException("Invalid action identifier");
    }
    
    Long appId = null;
    try {
      // A NumberFormatException from a non-numeric app id becomes the same InvalidStateException
      // as a wrong part count.
      appId = Long.valueOf(split[0]);
    } catch (RuntimeException e) {
      throw new InvalidStateException("Invalid action identifier");
    }
    return new ActionIdentifierTuple(appId, split[1]);
  }
  
  /**
   * Immutable result of makeActionUuidTransparent. Unlike ContentIdentifierTuple it defines no
   * equals or hashCode, so instances compare by identity.
   */
  public static class ActionIdentifierTuple {
    private final Long appId;
    private final String actionUuid;
    
    public ActionIdentifierTuple(Long appId, String actionUuid) {
      this.appId = appId;
      this.actionUuid = actionUuid;
    }

    public Long getAppId() {
      return appId;
    }

    public String getActionUuid() {
      return actionUuid;
    }
  }

  @Override
  public String makeContentUuidWithTypeOpaque(ContentUuidWithType id) {
    Short contentTypeId = id.getContentType().getId();
    Integer versionId = id.getVersionId();
    String contentUuid = id.getContentUuid();
    String encodedUuid = null;
    try {
      // URL-encoding turns any slash in the UUID into %2F so it cannot break the three-part split
      // on decode; e.g. type 3, uuid "a/b" and version 1 give "3/a%2Fb/1".
      encodedUuid = URLEncoder.encode(contentUuid, UTF_8_ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("Could not encode string [" + contentUuid + "]", e);
    }
    String concatenatedIdentifier = new StringBuilder(String.valueOf(contentTypeId)).append("/").append(encodedUuid).append("/").append(versionId).toString();
    try {
      return makeUrlOpaque(concatenatedIdentifier);
    } catch (Exception e) {
      throw new IllegalStateException("Could not make ContentUuidWithType opaque [" + id.toString() + "]", e);
    }
  }

  @Override
  public ContentUuidWithType makeContentUuidWithTypeTransparent(String opaqueContentId) throws Exception {
    // StringUtils.split merges adjacent separators and drops empty tokens, so "3//1" yields two
    // pieces and is rejected. The middle piece is then URL-decoded back to the original UUID.
    String[] pieces = StringUtils.split(makeUrlTransparent(opaqueContentId), "/");
    if (pieces.length != 3) {
      throw new InvalidStateException("Invalid URL");
    }
    Short contentType = Short.valueOf(pieces[0]);
    String contentUuid = URLDecoder.decode(pieces[1], UTF_8_ENCODING);
    Integer contentVersion = Integer.valueOf(pieces[2]);
    return new ContentUuidWithType(ContentUuidWithType.ContentType.valueFromId(contentType), contentUuid, contentVersion);
  }
}
