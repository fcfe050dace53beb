/*
 * Maps one row of record_type_relationships through JPA to the read-only relationship interface.
 * The three enums are stored as nullable Byte columns and converted on every read and write, the
 * target is exposed as a reference built from its id and uuid, and the join table as a reference
 * built from its uuid. functionalEquals compares two relationships by their settings rather than
 * by row identity.
 */
package com.torneno.record.entities;

import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipOperator;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.torneno.type.refs.RecordTypeRefImpl;
import com.torneno.type.refs.Ref;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A relationship from a record type (by id) to a target record type (by uuid): its type, the
 * fields it joins on, directly or through a join table, and how updates cascade. The enums are
 * stored by their byte codes.
 */
@Entity
@Table(name = "record_type_relationships")
public class RecordRelationshipCfg implements ReadOnlyRecordRelationship {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "uuid", nullable = false, unique = true)
  private String uuid;
  @Column(name = "relationship_name")
  private String relationshipName;
  /**
   * Raw codes as stored; the Byte accessors below read and write them without checking that a code
   * matches any enum constant.
   */
  @Column(name = "relationship_type")
  private Byte relationshipTypeByte;
  @Column(name = "relationship_operator")
  private Byte relationshipOperatorByte;
  @Column(name = "update_behavior")
  private Byte updateBehaviorByte;
  /**
   * The source is held by id only, while the target has both an id and a uuid column.
   */
  @Column(name = "src_rt_id")
  private Long sourceRecordTypeId;
  @Column(name = "src_rt_field_uuid")
  private String sourceRecordTypeFieldUuid;
  /**
   * May be null while the uuid is set; getTargetRecordTypeRef still builds a reference then.
   */
  @Column(name = "target_rt_id")
  private Long targetRecordTypeId;
  @Column(name = "target_rt_uuid")
  private String targetRecordTypeUuid;
  @Column(name = "target_rt_field_uuid")
  private String targetRecordTypeFieldUuid;
  /**
   * The join table is referred to by uuid alone; when it is null, getJoinTableRef gives null.
   */
  @Column(name = "join_table_uuid")
  private String joinTableUuid;
  @Column(name = "join_table_src_field")
  private String joinTableSourceField;
  @Column(name = "join_table_target_field")
  private String joinTableTargetField;
  /**
   * Free text in a text column, compared as a whole string by functionalEquals.
   */
  @Column(name = "relationship_data", columnDefinition = "text")
  private String relationshipData;

  /**
   * No-argument constructor for JPA; all fields start null.
   */
  public RecordRelationshipCfg() {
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
  public String getRelationshipName() {
    return relationshipName;
  }

  public void setRelationshipName(String relationshipName) {
    this.relationshipName = relationshipName;
  }

  public Byte getRelationshipTypeByte() {
    return relationshipTypeByte;
  }

  public void setRelationshipTypeByte(Byte relationshipTypeByte) {
    this.relationshipTypeByte = relationshipTypeByte;
  }

  public Byte getRelationshipOperatorByte() {
    return relationshipOperatorByte;
  }

  public void setRelationshipOperatorByte(Byte relationshipOperatorByte) {
    this.relationshipOperatorByte = relationshipOperatorByte;
  }

  public Byte getUpdateBehaviorByte() {
    return updateBehaviorByte;
  }

  public void setUpdateBehaviorByte(Byte updateBehaviorByte) {
    this.updateBehaviorByte = updateBehaviorByte;
  }

  @Override
  public Long getSourceRecordTypeId() {
    return sourceRecordTypeId;
  }

  public void setSourceRecordTypeId(Long sourceRecordTypeId) {
    this.sourceRecordTypeId = sourceRecordTypeId;
  }

  @Override
  public String getSourceRecordTypeFieldUuid() {
    return sourceRecordTypeFieldUuid;
  }

  public void setSourceRecordTypeFieldUuid(String sourceRecordTypeFieldUuid) {
    this.sourceRecordTypeFieldUuid = sourceRecordTypeFieldUuid;
  }

  public Long getTargetRecordTypeId() {
    return targetRecordTypeId;
  }

  public void setTargetRecordTypeId(Long targetRecordTypeId) {
    this.targetRecordTypeId = targetRecordTypeId;
  }

  @Override
  public String getTargetRecordTypeUuid() {
    return targetRecordTypeUuid;
  }

  public void setTargetRecordTypeUuid(String targetRecordTypeUuid) {
    this.targetRecordTypeUuid = targetRecordTypeUuid;
  }

  @Override
  public String getTargetRecordTypeFieldUuid() {
    return targetRecordTypeFieldUuid;
  }

  public void setTargetRecordTypeFieldUuid(String targetRecordTypeFieldUuid) {
    this.targetRecordTypeFieldUuid = targetRecordTypeFieldUuid;
  }

  public String getJoinTableUuid() {
    return joinTableUuid;
  }

  public void setJoinTableUuid(String joinTableUuid) {
    this.joinTableUuid = joinTableUuid;
  }

  @Override
  public String getJoinTableSourceField() {
    return joinTableSourceField;
  }

  public void setJoinTableSourceField(String joinTableSourceField) {
    this.joinTableSourceField = joinTableSourceField;
  }

  @Override
  public String getJoinTableTargetField() {
    return joinTableTargetField;
  }

  public void setJoinTableTargetField(String joinTableTargetField) {
    this.joinTableTargetField = joinTableTargetField;
  }

  @Override
  public String getRelationshipData() {
    return relationshipData;
  }

  public void setRelationshipData(String relationshipData) {
    this.relationshipData = relationshipData;
  }

  @Override
  public RelationshipType getRelationshipType() {
    // A null code gives null rather than a default type; otherwise the stored byte is turned back
    // into a constant, the inverse of setRelationshipType.
    return relationshipTypeByte == null ? null : RelationshipType.valueOf(relationshipTypeByte);
  }

  public void setRelationshipType(RelationshipType type) {
    // Stores the enum's code, or null for a null type, so the enum and Byte accessors stay in step
    // over the one column.
    this.relationshipTypeByte = type == null ? null : type.getCode();
  }

  @Override
  public RelationshipOperator getRelationshipOperator() {
    // Uses valueOfByteCode, not valueOf, for this enum; a null code again gives null.
    return relationshipOperatorByte == null ? null : RelationshipOperator.valueOfByteCode(relationshipOperatorByte);
  }

  public void setRelationshipOperator(RelationshipOperator operator) {
    this.relationshipOperatorByte = operator == null ? null : operator.getCode();
  }

  @Override
  public UpdateBehavior getUpdateBehavior() {
    return updateBehaviorByte == null ? null : UpdateBehavior.valueOf(updateBehaviorByte);
  }

  public void setUpdateBehavior(UpdateBehavior updateBehavior) {
    this.updateBehaviorByte = updateBehavior == null ? null : updateBehavior.getCode();
  }

  @Override
  public Ref<Long, String> getTargetRecordTypeRef() {
    // Null only when both id and uuid are null; with either set, a reference is built from both
    // values as they stand, for example id 7 with a null uuid.
    return targetRecordTypeUuid == null && targetRecordTypeId == null ? null
        : new RecordTypeRefImpl(targetRecordTypeId, targetRecordTypeUuid);
  }

  /** The join table, referred to by its uuid (also its id). */
  @Override
  public Ref<String, String> getJoinTableRef() {
    if (joinTableUuid == null) {
      return null;
    }
    // Copied to a local so the returned reference keeps the uuid it had at this call; a later
    // setJoinTableUuid does not change references already handed out.
    String tableUuid = joinTableUuid;
    return new Ref<String, String>() {
      @Override
      public String getId() {
        return tableUuid;
      }

      @Override
      public String getUuid() {
        return tableUuid;
      }
    };
  }

  /** Whether the other relationship is configured the same way (ids aside). */
  @Override
  public boolean functionalEquals(Object that) {
    // Anything that is not a ReadOnlyRecordRelationship, null included, is never functionally
    // equal.
    if (!(that instanceof ReadOnlyRecordRelationship)) {
      return false;
    }
    ReadOnlyRecordRelationship o = (ReadOnlyRecordRelationship) that;
    // The other side's join table is compared by its reference's uuid, and a missing reference
    // counts as a null uuid, so two relationships without join tables match on this point.
    Ref<String, String> joinTable = o.getJoinTableRef();
    // Enums are compared with == after decoding, so rows with the same codes match; the row ids
    // and the target record type id are not compared, but the source record type id is, so the
    // same relationship under another source id is not equal.
    return Objects.equals(uuid, o.getUuid()) && Objects.equals(relationshipName, o.getRelationshipName())
        && getRelationshipType() == o.getRelationshipType() && getRelationshipOperator() == o.getRelationshipOperator()
        && getUpdateBehavior() == o.getUpdateBehavior()
        && Objects.equals(sourceRecordTypeId, o.getSourceRecordTypeId())
        && Objects.equals(sourceRecordTypeFieldUuid, o.getSourceRecordTypeFieldUuid())
        && Objects.equals(targetRecordTypeUuid, o.getTargetRecordTypeUuid())
        && Objects.equals(targetRecordTypeFieldUuid, o.getTargetRecordTypeFieldUuid())
        && Objects.equals(joinTableUuid, joinTable == null ? null : joinTable.getUuid())
        && Objects.equals(joinTableSourceField, o.getJoinTableSourceField())
        && Objects.equals(joinTableTargetField, o.getJoinTableTargetField())
        && Objects.equals(relationshipData, o.getRelationshipData());
  }
}
