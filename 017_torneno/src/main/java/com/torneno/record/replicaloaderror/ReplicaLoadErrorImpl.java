/*
 * Persists a sync error as one JPA row, turning its text arrays into JSON strings on the way in
 * and back into new arrays on every read. Rows are made through the Builder, which fills a private
 * scratch instance and copies it field by field in build. One builder can therefore produce
 * several independent entities, and the id is never set by it. copyWithTruncatedCauses reads any
 * ReplicaLoadError through the interface and rebuilds it with shortened cause messages and no id.
 */
package com.torneno.record.replicaloaderror;

import com.google.gson.Gson;
import java.util.Arrays;
import java.util.Objects;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The stored form of a {@link ReplicaLoadError}. The text arrays are kept as JSON arrays and the
 * type by its code.
 */
@Entity
@Table(name = ReplicaLoadErrorImpl.TABLE_NAME)
public class ReplicaLoadErrorImpl implements ReplicaLoadError {
  public static final String TABLE_NAME = "record_replica_load_error";
  /** The longest cause message that {@link #copyWithTruncatedCauses} keeps. */
  public static final int MAX_TRUNCATED_CAUSE_LENGTH = 255;
  /**
   * Applies to the JSON text, quotes and commas included, not to the number of array elements.
   */
  static final int MAX_ARRAY_TEXT_LENGTH = 65535;

  /**
   * Gson instances are thread-safe, so one is shared by all entities and builders.
   */
  private static final Gson GSON = new Gson();

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "replica_load_event_id")
  private Long replicaLoadEventId;

  @Column(name = "record_type_uuid")
  private String recordTypeUuid;

  @Column(name = "error_code")
  private String errorCode;

  @Column(name = "error_msg_params", length = MAX_ARRAY_TEXT_LENGTH)
  private String errorMsgParamsJson;

  @Column(name = "causes", length = MAX_ARRAY_TEXT_LENGTH)
  private String causesJson;

  @Column(name = "time_ms")
  private Long timeMs;

  @Column(name = "process_id")
  private Long processId;

  @Column(name = "changed_ids", length = MAX_ARRAY_TEXT_LENGTH)
  private String changedIdsJson;

  @Column(name = "type")
  private Byte typeByte;

  public ReplicaLoadErrorImpl() {
  }

  public static Builder builder() {
    return new Builder();
  }

  /** A copy (without id) whose cause messages are cut to {@link #MAX_TRUNCATED_CAUSE_LENGTH}. */
  public static ReplicaLoadErrorImpl copyWithTruncatedCauses(ReplicaLoadError error) {
    String[] causes = error.getCauses();
    // A cause longer than 255 characters keeps its first 255; null entries and shorter causes pass
    // unchanged, and a null array stays null. Example: a 300-character cause loses its last 45
    // characters.
    String[] truncated = causes == null ? null : Arrays.stream(causes)
        .map(c -> c == null || c.length() <= MAX_TRUNCATED_CAUSE_LENGTH ? c : c.substring(0, MAX_TRUNCATED_CAUSE_LENGTH))
        .toArray(String[]::new);
    // Copies every field except the id through the builder. The Object[] cast passes the parameter
    // array itself as the varargs array, so each parameter stays its own entry and a null array
    // stays null.
    return builder()
        .replicaLoadEventId(error.getReplicaLoadEventId())
        .recordTypeUuid(error.getRecordTypeUuid())
        .errorCode(error.getErrorCode())
        .errorMsgParams((Object[]) error.getErrorMsgParams())
        .causes(truncated)
        .timeMs(error.getTimeMs())
        .processId(error.getProcessId())
        .changedIds(error.getChangedIds())
        .type(error.getType())
        .build();
  }

  private static String toJson(String[] values) {
    // Null maps to null rather than to JSON null text, so an absent array and an empty one stay
    // distinct; an empty array is stored as [].
    return values == null ? null : GSON.toJson(values);
  }

  private static String[] fromJson(String json) {
    // Parses a new array on every call, so changing the returned array does not change the stored
    // JSON.
    return json == null ? null : GSON.fromJson(json, String[].class);
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getReplicaLoadEventId() {
    return replicaLoadEventId;
  }

  @Override
  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  @Override
  public String getErrorCode() {
    return errorCode;
  }

  @Override
  public String[] getErrorMsgParams() {
    return fromJson(errorMsgParamsJson);
  }

  @Override
  public String[] getCauses() {
    return fromJson(causesJson);
  }

  @Override
  public Long getTimeMs() {
    return timeMs;
  }

  @Override
  public Long getProcessId() {
    return processId;
  }

  @Override
  public String[] getChangedIds() {
    return fromJson(changedIdsJson);
  }

  @Override
  public ReplicaLoadErrorType getType() {
    return ReplicaLoadErrorType.getByCode(typeByte);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ReplicaLoadErrorImpl)) {
      return false;
    }
    ReplicaLoadErrorImpl that = (ReplicaLoadErrorImpl) o;
    // Compares the stored JSON strings, not the parsed arrays, so two rows match only when their
    // JSON text is identical.
    return Objects.equals(id, that.id) && Objects.equals(replicaLoadEventId, that.replicaLoadEventId)
        && Objects.equals(recordTypeUuid, that.recordTypeUuid) && Objects.equals(errorCode, that.errorCode)
        && Objects.equals(errorMsgParamsJson, that.errorMsgParamsJson) && Objects.equals(causesJson, that.causesJson)
        && Objects.equals(timeMs, that.timeMs) && Objects.equals(processId, that.processId)
        && Objects.equals(changedIdsJson, that.changedIdsJson) && Objects.equals(typeByte, that.typeByte);
  }

  @Override
  public int hashCode() {
    // Hashes a subset of the fields that equals compares, so equal objects still hash alike. It
    // includes the id, so the hash changes once the id is set.
    return Objects.hash(id, replicaLoadEventId, recordTypeUuid, errorCode, timeMs);
  }

  @Override
  public String toString() {
    return "ReplicaLoadError[id=" + id + ", event=" + replicaLoadEventId + ", recordType=" + recordTypeUuid
        + ", code=" + errorCode + ", params=" + errorMsgParamsJson + ", type=" + getType() + "]";
  }

  /** Builds a {@link ReplicaLoadErrorImpl}; message arguments are kept as their text. */
  public static final class Builder {
    /**
     * Scratch instance that the setters write into; it is never handed out, only copied by build.
     */
    private final ReplicaLoadErrorImpl error = new ReplicaLoadErrorImpl();

    private Builder() {
    }

    public Builder replicaLoadEventId(Long replicaLoadEventId) {
      error.replicaLoadEventId = replicaLoadEventId;
      return this;
    }

    public Builder recordTypeUuid(String recordTypeUuid) {
      error.recordTypeUuid = recordTypeUuid;
      return this;
    }

    public Builder errorCode(String errorCode) {
      error.errorCode = errorCode;
      return this;
    }

    public Builder errorMsgParams(Object... errorMsgParams) {
      error.errorMsgParamsJson = errorMsgParams == null ? null
          : toJson(Arrays.stream(errorMsgParams).map(p -> p == null ? null : String.valueOf(p)).toArray(String[]::new));
      return this;
    }

    public Builder causes(String[] causes) {
      error.causesJson = toJson(causes);
      return this;
    }

    public Builder timeMs(Long timeMs) {
      error.timeMs = timeMs;
      return this;
    }

    public Builder processId(Long processId) {
      error.processId = processId;
      return this;
    }

    public Builder changedIds(String[] changedIds) {
      error.changedIdsJson = toJson(changedIds);
      return this;
    }

    public Builder type(ReplicaLoadErrorType type) {
      error.typeByte = type == null ? null : type.getCode();
      return this;
    }

    public ReplicaLoadErrorImpl build() {
      // A new instance for each call, so later builder calls do not alter entities already built;
      // the id stays null for the database to assign.
      ReplicaLoadErrorImpl built = new ReplicaLoadErrorImpl();
      built.replicaLoadEventId = error.replicaLoadEventId;
      built.recordTypeUuid = error.recordTypeUuid;
      built.errorCode = error.errorCode;
      built.errorMsgParamsJson = error.errorMsgParamsJson;
      built.causesJson = error.causesJson;
      built.timeMs = error.timeMs;
      built.processId = error.processId;
      built.changedIdsJson = error.changedIdsJson;
      built.typeByte = error.typeByte;
      return built;
    }
  }
}
