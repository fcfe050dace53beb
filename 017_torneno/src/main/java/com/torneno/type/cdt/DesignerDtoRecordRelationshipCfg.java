/*
 * A mutable bean describing one relationship between record types. It holds its own id, uuid and
 * name; the source and target record types and their fields; the kind of relationship and its
 * operator; join-table settings; and the update behavior. It hands the type service to
 * GeneratedCdt and names its data type by QNAME, and the XmlType annotation gives the same local
 * name for XML binding. Every field is set and read on its own, and nothing here checks that the
 * fields agree.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** A record relationship as designers see it. */
@XmlType(name = "DesignerDtoRecordRelationshipCfg")
public class DesignerDtoRecordRelationshipCfg extends GeneratedCdt {
  /**
   * The qualified name pairs the registry namespace with the class's simple name, matching the
   * XmlType name.
   */
  public static final QName QNAME = new QName(Type.NAMESPACE, "DesignerDtoRecordRelationshipCfg");

  private Long id;
  private String uuid;
  private String name;
  /**
   * The source record type is held by numeric id but the target by uuid, so the two ends of the
   * relationship are referenced differently.
   */
  private Long sourceRecordTypeId;
  /**
   * Fields on both sides are referenced by uuid.
   */
  private String sourceRecordTypeFieldUuid;
  private String targetRecordTypeUuid;
  private String targetRecordTypeFieldUuid;
  /**
   * The type, operator and update behavior are free strings, and any value is accepted.
   */
  private String relationshipType;
  private String relationshipOperator;
  /**
   * The three join-table values stay null until they are set.
   */
  private String joinTableSourceField;
  private String joinTableTargetField;
  private String joinTableRef;
  private String updateBehavior;

  public DesignerDtoRecordRelationshipCfg(TypeService typeService) {
    super(typeService);
  }

  @Override
  protected QName dataTypeName() {
    return QNAME;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getSourceRecordTypeId() {
    return sourceRecordTypeId;
  }

  public void setSourceRecordTypeId(Long sourceRecordTypeId) {
    this.sourceRecordTypeId = sourceRecordTypeId;
  }

  public String getSourceRecordTypeFieldUuid() {
    return sourceRecordTypeFieldUuid;
  }

  public void setSourceRecordTypeFieldUuid(String sourceRecordTypeFieldUuid) {
    this.sourceRecordTypeFieldUuid = sourceRecordTypeFieldUuid;
  }

  public String getTargetRecordTypeUuid() {
    return targetRecordTypeUuid;
  }

  public void setTargetRecordTypeUuid(String targetRecordTypeUuid) {
    this.targetRecordTypeUuid = targetRecordTypeUuid;
  }

  public String getTargetRecordTypeFieldUuid() {
    return targetRecordTypeFieldUuid;
  }

  public void setTargetRecordTypeFieldUuid(String targetRecordTypeFieldUuid) {
    this.targetRecordTypeFieldUuid = targetRecordTypeFieldUuid;
  }

  public String getRelationshipType() {
    return relationshipType;
  }

  public void setRelationshipType(String relationshipType) {
    this.relationshipType = relationshipType;
  }

  public String getRelationshipOperator() {
    return relationshipOperator;
  }

  public void setRelationshipOperator(String relationshipOperator) {
    this.relationshipOperator = relationshipOperator;
  }

  public String getJoinTableSourceField() {
    return joinTableSourceField;
  }

  public void setJoinTableSourceField(String joinTableSourceField) {
    this.joinTableSourceField = joinTableSourceField;
  }

  public String getJoinTableTargetField() {
    return joinTableTargetField;
  }

  public void setJoinTableTargetField(String joinTableTargetField) {
    this.joinTableTargetField = joinTableTargetField;
  }

  public String getJoinTableRef() {
    return joinTableRef;
  }

  public void setJoinTableRef(String joinTableRef) {
    this.joinTableRef = joinTableRef;
  }

  public String getUpdateBehavior() {
    return updateBehavior;
  }

  public void setUpdateBehavior(String updateBehavior) {
    this.updateBehavior = updateBehavior;
  }
}
