/*
 * Maps one row of record_type_sources through JPA to the RecordSource interface, with its fields
 * in an ordered child list and two sync schedules embedded in the same row. Every field query
 * walks that one list in order through the private select helper, splitting it by the custom-field
 * flag, the record-id flag or an attribute, and the read-only variants return Guava immutable
 * copies taken at call time. An in-memory flag, never stored, records which form the expressions
 * are in, and the copy method builds a new entity from this one's settings with a new field list.
 */
package com.torneno.record.entities;

import com.torneno.core.expr.ExpressionTransformationState;
import com.torneno.record.sources.FieldAttribute;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSource;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.schedule.ReadOnlyRecordSourceRefreshSchedule;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The source of a record type, stored in record_type_sources: which table, connected system or
 * expression the records come from, how to filter and read them, when to sync them, and the
 * source's fields (columns and custom fields). Type and sub type are stored by their byte codes.
 */
@Entity
@Table(name = "record_type_sources")
public class RecordSourceCfg implements RecordSource {

  /** A sync schedule: whether it is on and its value (e.g. a time or interval). */
  @Embeddable
  public static class RefreshSchedule implements ReadOnlyRecordSourceRefreshSchedule {
    /**
     * Defaults to false, so a schedule made with the no-argument constructor counts as not
     * activated.
     */
    private boolean activated;
    private String value;

    /**
     * No-argument constructor for JPA to fill the embedded columns.
     */
    public RefreshSchedule() {
    }

    public RefreshSchedule(boolean activated, String value) {
      this.activated = activated;
      this.value = value;
    }

    @Override
    public boolean isActivated() {
      return activated;
    }

    @Override
    public String getValue() {
      return value;
    }
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Unlike the other entities, this uuid column has no not-null or unique setting.
   */
  @Column(name = "uuid")
  private String uuid;
  @Column(name = "friendly_name")
  private String friendlyName;
  @Column(name = "rt_id")
  private Long recordTypeId;
  /**
   * Codes as stored; getSourceType and getSourceSubType pass them, null included, straight to the
   * enums' getByCode.
   */
  @Column(name = "source_type")
  private Byte sourceTypeByte;
  @Column(name = "source_sub_type")
  private Byte sourceSubTypeByte;
  @Column(name = "source_uuid")
  private String sourceUuid;
  @Column(name = "source_context_expr", columnDefinition = "text")
  private String sourceContextExpr;
  @Column(name = "source_filter_expr", columnDefinition = "text")
  private String sourceFilterExpr;
  @Column(name = "read_rate_limit")
  private Double readRateLimit;
  /**
   * Declared not null and a primitive, so an unset value is stored as false.
   */
  @Column(name = "skip_failure_enabled", nullable = false)
  private boolean skipFailureEnabled;
  @Column(name = "record_id_generator_uuid")
  private String recordIdGeneratorUuid;
  /**
   * Both schedules use the same embeddable type, so each needs its own column overrides to get
   * separate columns in the one row.
   */
  @Embedded
  @AttributeOverrides({@AttributeOverride(name = "activated", column = @Column(name = "refresh_activated")),
      @AttributeOverride(name = "value", column = @Column(name = "refresh_value"))})
  private RefreshSchedule refreshSchedule;
  @Embedded
  @AttributeOverrides({@AttributeOverride(name = "activated", column = @Column(name = "incr_refresh_activated")),
      @AttributeOverride(name = "value", column = @Column(name = "incr_refresh_value"))})
  private RefreshSchedule incrementalRefreshSchedule;
  /**
   * Cascade all with orphan removal: saving or deleting the source saves or deletes its fields,
   * and a field removed from this list is deleted. The idx column keeps list order, and source_id
   * on the field rows points back here.
   */
  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "source_id")
  @OrderColumn(name = "idx")
  private List<RecordSourceFieldCfg> fields = new ArrayList<>();
  /**
   * Transient, so it is never stored; every instance, whether loaded or copied, starts as STORED.
   */
  @Transient
  private ExpressionTransformationState expressionTransformationState = ExpressionTransformationState.STORED;

  public RecordSourceCfg() {
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  @Override
  public String getFriendlyName() {
    return friendlyName;
  }

  public void setFriendlyName(String friendlyName) {
    this.friendlyName = friendlyName;
  }

  @Override
  public Long getRecordTypeId() {
    return recordTypeId;
  }

  public void setRecordTypeId(Long recordTypeId) {
    this.recordTypeId = recordTypeId;
  }

  @Override
  public RecordSourceType getSourceType() {
    return RecordSourceType.getByCode(sourceTypeByte);
  }

  public void setSourceType(RecordSourceType sourceType) {
    // Stores the enum's code, or null for a null type.
    this.sourceTypeByte = sourceType == null ? null : sourceType.getCode();
  }

  @Override
  public RecordSourceSubType getSourceSubType() {
    return RecordSourceSubType.getByCode(sourceSubTypeByte);
  }

  public void setSourceSubType(RecordSourceSubType sourceSubType) {
    this.sourceSubTypeByte = sourceSubType == null ? null : sourceSubType.getCode();
  }

  @Override
  public String getSourceUuid() {
    return sourceUuid;
  }

  public void setSourceUuid(String sourceUuid) {
    this.sourceUuid = sourceUuid;
  }

  @Override
  public String getSourceContextExpr() {
    return sourceContextExpr;
  }

  public void setSourceContextExpr(String sourceContextExpr) {
    this.sourceContextExpr = sourceContextExpr;
  }

  @Override
  public String getSourceFilterExpr() {
    return sourceFilterExpr;
  }

  public void setSourceFilterExpr(String sourceFilterExpr) {
    this.sourceFilterExpr = sourceFilterExpr;
  }

  @Override
  public Double getReadRateLimit() {
    return readRateLimit;
  }

  public void setReadRateLimit(Double readRateLimit) {
    this.readRateLimit = readRateLimit;
  }

  @Override
  public boolean isSkipFailureEnabled() {
    return skipFailureEnabled;
  }

  public void setSkipFailureEnabled(boolean skipFailureEnabled) {
    this.skipFailureEnabled = skipFailureEnabled;
  }

  @Override
  public String getRecordIdGeneratorUuid() {
    return recordIdGeneratorUuid;
  }

  public void setRecordIdGeneratorUuid(String recordIdGeneratorUuid) {
    this.recordIdGeneratorUuid = recordIdGeneratorUuid;
  }

  @Override
  public ReadOnlyRecordSourceRefreshSchedule getRefreshSchedule() {
    return refreshSchedule;
  }

  public void setRefreshSchedule(RefreshSchedule refreshSchedule) {
    this.refreshSchedule = refreshSchedule;
  }

  @Override
  public ReadOnlyRecordSourceRefreshSchedule getIncrementalRefreshSchedule() {
    return incrementalRefreshSchedule;
  }

  public void setIncrementalRefreshSchedule(RefreshSchedule incrementalRefreshSchedule) {
    this.incrementalRefreshSchedule = incrementalRefreshSchedule;
  }

  /** The source's columns and custom fields, in order. */
  public List<RecordSourceFieldCfg> getFields() {
    // Returns the mapped list itself, not a copy, so adding or removing here changes what is
    // stored with the source.
    return fields;
  }

  public void setFields(List<RecordSourceFieldCfg> fields) {
    this.fields = fields;
  }

  @Override
  public List<RecordSourceFieldCfg> getSourceFields() {
    // A new mutable list of the non-custom fields in list order; changing the list does not touch
    // the entity, though the field objects are shared.
    return select(f -> !f.getIsCustomField());
  }

  @Override
  public ImmutableList<ReadOnlyRecordSourceField> getSourceAndCustomFieldsReadOnly() {
    // A snapshot of all fields, source and custom, in list order; later edits to the entity list
    // do not show in it.
    return ImmutableList.copyOf(fields);
  }

  @Override
  public ImmutableList<ReadOnlyRecordSourceField> getSourceFieldsReadOnly() {
    return ImmutableList.copyOf(getSourceFields());
  }

  @Override
  public ImmutableList<ReadOnlyRecordSourceField> getCustomFieldsReadOnly() {
    return ImmutableList.copyOf(select(RecordSourceFieldCfg::getIsCustomField));
  }

  /** The field that identifies records, or null. */
  @Override
  public ReadOnlyRecordSourceField getRecordIdSourceField() {
    List<RecordSourceFieldCfg> ids = select(RecordSourceFieldCfg::getIsRecordId);
    // Takes the first flagged field in list order; with several flagged the rest are ignored, and
    // with none the result is null.
    return ids.isEmpty() ? null : ids.get(0);
  }

  @Override
  public String getRecordIdSourceFieldName() {
    ReadOnlyRecordSourceField idField = getRecordIdSourceField();
    // Null when there is no record id field, or when that field has no source name.
    return idField == null ? null : idField.getSourceFieldName();
  }

  @Override
  public ImmutableList<String> getSourceFieldNamesReadOnly() {
    ImmutableList.Builder<String> names = ImmutableList.builder();
    for (RecordSourceFieldCfg f : getSourceFields()) {
      // Fields without a source name are skipped, so the result can be shorter than
      // getSourceFields; for example three source fields with one unnamed give two names.
      if (f.getSourceFieldName() != null) {
        names.add(f.getSourceFieldName());
      }
    }
    return names.build();
  }

  /** Whether a source field is marked as the last-modified field that incremental syncs read. */
  @Override
  public boolean supportsIncrementalSync() {
    // Custom fields are excluded even when they carry the attribute; one qualifying source field
    // is enough to return true.
    return !select(f -> !f.getIsCustomField()
        && f.hasAttribute(FieldAttribute.INCREMENTAL_SYNC_LAST_MODIFIED_FIELD)).isEmpty();
  }

  /** An unsaved copy of this source with other fields. */
  @Override
  public ReadOnlyRecordSource copyWithNewSourceAndCustomFields(List<ReadOnlyRecordSourceField> newSourceAndCustomFields) {
    RecordSourceCfg copy = new RecordSourceCfg();
    // Scalar settings, the id included, are copied by value; the two schedule objects are shared
    // with this source, not duplicated.
    copy.id = id;
    copy.uuid = uuid;
    copy.friendlyName = friendlyName;
    copy.recordTypeId = recordTypeId;
    copy.sourceTypeByte = sourceTypeByte;
    copy.sourceSubTypeByte = sourceSubTypeByte;
    copy.sourceUuid = sourceUuid;
    copy.sourceContextExpr = sourceContextExpr;
    copy.sourceFilterExpr = sourceFilterExpr;
    copy.readRateLimit = readRateLimit;
    copy.skipFailureEnabled = skipFailureEnabled;
    copy.recordIdGeneratorUuid = recordIdGeneratorUuid;
    copy.refreshSchedule = refreshSchedule;
    copy.incrementalRefreshSchedule = incrementalRefreshSchedule;
    // Fields already of the entity type are added as they are, so the copy shares them with their
    // other holders; other implementations are passed to the RecordSourceFieldCfg constructor. The
    // expression state is not copied, so the copy starts as STORED.
    for (ReadOnlyRecordSourceField f : newSourceAndCustomFields) {
      copy.fields.add(f instanceof RecordSourceFieldCfg ? (RecordSourceFieldCfg) f : new RecordSourceFieldCfg(f));
    }
    return copy;
  }

  /** Whether the expressions are held in their stored form or their display form. */
  public ExpressionTransformationState getExpressionTransformationState() {
    return expressionTransformationState;
  }

  public void setExpressionTransformationState(ExpressionTransformationState expressionTransformationState) {
    this.expressionTransformationState = expressionTransformationState;
  }

  /**
   * Shared filter behind the field queries: walks the list once in order and returns a new list of
   * the matches, empty when none match.
   */
  private List<RecordSourceFieldCfg> select(Predicate<RecordSourceFieldCfg> test) {
    List<RecordSourceFieldCfg> selected = new ArrayList<>();
    for (RecordSourceFieldCfg f : fields) {
      if (test.test(f)) {
        selected.add(f);
      }
    }
    return selected;
  }
}
