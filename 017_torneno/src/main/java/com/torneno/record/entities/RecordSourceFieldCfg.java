/*
 * Maps one field of a record type's source onto record_source_fields and owns two kinds of child
 * rows: MetaData, joined by field_id from this side, and Attribute, whose own sourceField
 * reference holds the join. Saving or deleting a field cascades to both child lists, and removing
 * an entry from either list deletes its row. The copy constructor and addAttribute build fresh
 * child rows, so a copied field never shares child objects with its source. The list getters hand
 * out copies, so adding to a returned list leaves the entity unchanged. The transient
 * transformation state is never stored and starts as STORED on every instance.
 */
package com.torneno.record.entities;

import com.torneno.core.expr.ExpressionTransformationState;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.core.expr.portable.cdt.RecordFieldTemplateType;
import com.torneno.record.fieldmetadata.ReadOnlyRecordSourceFieldMetaData;
import com.torneno.record.sources.FieldAttribute;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSourceField;
import com.torneno.type.refs.Ref;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A field of a record type's source, stored in record_source_fields: a column of the source, or a
 * custom field computed by an expression at sync (write) time or query time. Its metadata objects
 * are stored in rs_field_metadata and its attributes (sync roles) in rs_field_attributes.
 */
@Entity
@Table(name = "record_source_fields")
public class RecordSourceFieldCfg implements RecordSourceField {

  /** A metadata object of a field: an interface or validation object, or an expression. */
  @Entity(name = "RecordSourceFieldMetaDataCfg")
  @Table(name = "rs_field_metadata")
  public static class MetaData implements ReadOnlyRecordSourceFieldMetaData {
    /**
     * Generated by the database's identity column, so it stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "meta_data_type")
    private Long metaDataType;
    @Column(name = "meta_data_expression", columnDefinition = "text")
    private String metaDataExpression;
    @Column(name = "meta_data_object_uuid")
    private String metaDataObjectUuid;
    /**
     * Not persisted, so every MetaData, whether loaded or newly built, starts as STORED until a
     * caller sets it.
     */
    @Transient
    private ExpressionTransformationState expressionTransformationState = ExpressionTransformationState.STORED;

    public MetaData() {
    }

    /**
     * Leaves id null, so saving this object inserts a new row instead of updating an existing one.
     */
    public MetaData(String uuid, Long metaDataType, String metaDataExpression, String metaDataObjectUuid) {
      this.uuid = uuid;
      this.metaDataType = metaDataType;
      this.metaDataExpression = metaDataExpression;
      this.metaDataObjectUuid = metaDataObjectUuid;
    }

    @Override
    public Long getId() {
      return id;
    }

    @Override
    public String getUuid() {
      return uuid;
    }

    @Override
    public Long getMetaDataType() {
      return metaDataType;
    }

    @Override
    public String getMetaDataExpression() {
      return metaDataExpression;
    }

    @Override
    public String getMetaDataObjectUuid() {
      return metaDataObjectUuid;
    }

    /** Whether the expressions are held in their stored form or their display form. */
    public ExpressionTransformationState getExpressionTransformationState() {
      return expressionTransformationState;
    }

    public void setExpressionTransformationState(ExpressionTransformationState expressionTransformationState) {
      this.expressionTransformationState = expressionTransformationState;
    }

    /** The interface object, referred to by its uuid; null when there is none. */
    @Override
    public Ref<?, ?> getMetaDataUiObject() {
      // A null uuid and an empty uuid both mean no object, so for example "" returns null rather
      // than a Ref.
      if (metaDataObjectUuid == null || metaDataObjectUuid.isEmpty()) {
        return null;
      }
      // Captured as a local so that the returned Ref reports the uuid read at this call.
      String objectUuid = metaDataObjectUuid;
      return new Ref<Long, String>() {
        @Override
        public Long getId() {
          // The Ref carries only the uuid, and its id is always null, so callers must resolve the
          // object by uuid.
          return null;
        }

        @Override
        public String getUuid() {
          return objectUuid;
        }
      };
    }
  }

  /** A role the field plays in syncing, such as the incremental sync's last-modified field. */
  @Entity(name = "RecordSourceFieldAttributeCfg")
  @Table(name = "rs_field_attributes")
  public static class Attribute implements ReadOnlyRecordFieldAttribute {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * This side owns the field_id join column, so an Attribute saved without its field set would
     * have no link to any field; LAZY keeps an attribute load from also loading the field.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "field_id")
    private RecordSourceFieldCfg sourceField;
    /**
     * Stored as the FieldAttribute's byte code, not its name, and turned back into a name by
     * getAttributeType.
     */
    @Column(name = "attribute_type")
    private Byte attributeTypeByte;

    public Attribute() {
    }

    public Attribute(RecordSourceFieldCfg sourceField, FieldAttribute attribute) {
      this.sourceField = sourceField;
      // The attribute must not be null, because its code is read here.
      this.attributeTypeByte = attribute.getCode();
    }

    @Override
    public Long getId() {
      return id;
    }

    @Override
    public ReadOnlyRecordSourceField getSourceField() {
      return sourceField;
    }

    /** The attribute's name, e.g. ROLLING_SYNC_SORT_FIELD. */
    @Override
    public String getAttributeType() {
      // A code that maps to no FieldAttribute gives a null type, so hasAttribute never matches
      // such a row.
      FieldAttribute attribute = FieldAttribute.getByCode(attributeTypeByte);
      return attribute == null ? null : attribute.name();
    }
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "uuid")
  private String uuid;
  @Column(name = "type")
  private String type;
  @Column(name = "source_field_name")
  private String sourceFieldName;
  @Column(name = "field_name")
  private String fieldName;
  @Column(name = "display_name")
  private String displayName;
  @Column(name = "description", columnDefinition = "text")
  private String description;
  @Column(name = "source_field_type")
  private String sourceFieldType;
  /**
   * A primitive int, so it reads as 0 when never set.
   */
  @Column(name = "source_field_type_length")
  private int sourceFieldTypeLength;
  /**
   * These flags are primitive booleans on non-null columns, so they default to false and can never
   * be stored as null.
   */
  @Column(name = "is_record_id", nullable = false)
  private boolean isRecordId;
  @Column(name = "is_unique", nullable = false)
  private boolean isUnique;
  @Column(name = "is_custom_field", nullable = false)
  private boolean isCustomField;
  @Column(name = "is_indexable", nullable = false)
  private boolean isIndexable;
  @Column(name = "custom_field_expr", columnDefinition = "text")
  private String customFieldExpr;
  /**
   * Kept as text and converted to the field's type only when getCustomFieldDefaultValue is called.
   */
  @Column(name = "custom_field_default_value", columnDefinition = "text")
  private String customFieldDefaultValueStr;
  /**
   * These enums are stored by constant name in 16-character columns, so renaming a constant leaves
   * existing rows unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "calculation_type", length = 16)
  private RecordFieldCalculationType fieldCalculationType;
  @Enumerated(EnumType.STRING)
  @Column(name = "template_type", length = 16)
  private RecordFieldTemplateType fieldTemplateType;
  @Enumerated(EnumType.STRING)
  @Column(name = "sub_type", length = 16)
  private RecordFieldSubtype subType;
  @Column(name = "rfs_membership_filter", columnDefinition = "text")
  private String recordFieldSecurityMembershipFilter;
  @Column(name = "field_format")
  private String fieldFormat;
  /**
   * No mappedBy here, so the field itself writes field_id on rs_field_metadata; with cascade ALL
   * and orphanRemoval, saving the field saves its metadata, and removing an entry deletes its row.
   */
  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "field_id")
  private List<MetaData> metaData = new ArrayList<>();
  /**
   * Owned by Attribute.sourceField, so every Attribute in this list must point back at this field,
   * which addAttribute and the copy constructor ensure.
   */
  @OneToMany(mappedBy = "sourceField", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<Attribute> fieldAttributes = new ArrayList<>();
  @Transient
  private ExpressionTransformationState expressionTransformationState = ExpressionTransformationState.STORED;

  public RecordSourceFieldCfg() {
  }

  /** A copy of the field with its metadata and attributes (as new, unsaved rows). */
  public RecordSourceFieldCfg(ReadOnlyRecordSourceField field) {
    // The id and uuid are copied, while the metadata and attribute children built below get no id
    // and so become new rows.
    this.id = field.getId();
    this.uuid = field.getUuid();
    this.type = field.getType();
    this.sourceFieldName = field.getSourceFieldName();
    this.fieldName = field.getFieldName();
    this.displayName = field.getDisplayName();
    this.description = field.getDescription();
    this.sourceFieldType = field.getSourceFieldType();
    this.sourceFieldTypeLength = field.getSourceFieldTypeLength();
    this.isRecordId = field.getIsRecordId();
    this.isUnique = field.getIsUnique();
    this.isCustomField = field.getIsCustomField();
    this.isIndexable = field.getIsIndexable();
    this.customFieldExpr = field.getCustomFieldExpr();
    this.customFieldDefaultValueStr = field.getCustomFieldDefaultValueStr();
    this.fieldCalculationType = field.getFieldCalculationType();
    this.fieldTemplateType = field.getFieldTemplateType();
    this.subType = field.getSubType();
    this.recordFieldSecurityMembershipFilter = field.getRecordFieldSecurityMembershipFilter();
    this.fieldFormat = field.getFieldFormat();
    // A source that returns null for either list is treated as having no children.
    if (field.getMetaData() != null) {
      for (ReadOnlyRecordSourceFieldMetaData m : field.getMetaData()) {
        metaData.add(new MetaData(m.getUuid(), m.getMetaDataType(), m.getMetaDataExpression(), m.getMetaDataObjectUuid()));
      }
    }
    if (field.getFieldAttributes() != null) {
      for (ReadOnlyRecordFieldAttribute a : field.getFieldAttributes()) {
        // Attributes are carried over by name; a name FieldAttribute does not know is dropped, and
        // unlike addAttribute no duplicate check is made, so a name repeated in the source gives
        // repeated rows.
        FieldAttribute attribute = FieldAttribute.getByName(a.getAttributeType());
        if (attribute != null) {
          // Passing this as the owner sets the join column that the mappedBy side depends on.
          fieldAttributes.add(new Attribute(this, attribute));
        }
      }
    }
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

  /** The qualified name of the field's type, as text. */
  @Override
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public String getSourceFieldName() {
    return sourceFieldName;
  }

  public void setSourceFieldName(String sourceFieldName) {
    this.sourceFieldName = sourceFieldName;
  }

  @Override
  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String getSourceFieldType() {
    return sourceFieldType;
  }

  public void setSourceFieldType(String sourceFieldType) {
    this.sourceFieldType = sourceFieldType;
  }

  @Override
  public int getSourceFieldTypeLength() {
    return sourceFieldTypeLength;
  }

  public void setSourceFieldTypeLength(int sourceFieldTypeLength) {
    this.sourceFieldTypeLength = sourceFieldTypeLength;
  }

  @Override
  public boolean getIsRecordId() {
    return isRecordId;
  }

  public void setIsRecordId(boolean isRecordId) {
    this.isRecordId = isRecordId;
  }

  @Override
  public boolean getIsUnique() {
    return isUnique;
  }

  public void setIsUnique(boolean isUnique) {
    this.isUnique = isUnique;
  }

  @Override
  public boolean getIsCustomField() {
    return isCustomField;
  }

  public void setIsCustomField(boolean isCustomField) {
    this.isCustomField = isCustomField;
  }

  /** A custom field computed when records are queried rather than when they are synced. */
  @Override
  public boolean getIsQueryTimeCustomField() {
    // Both conditions must hold, so a non-custom field with QUERY_TIME is false, and so is a
    // custom field whose calculation type is null.
    return isCustomField && fieldCalculationType == RecordFieldCalculationType.QUERY_TIME;
  }

  @Override
  public boolean getIsIndexable() {
    return isIndexable;
  }

  public void setIsIndexable(boolean isIndexable) {
    this.isIndexable = isIndexable;
  }

  @Override
  public String getCustomFieldExpr() {
    return customFieldExpr;
  }

  public void setCustomFieldExpr(String customFieldExpr) {
    this.customFieldExpr = customFieldExpr;
  }

  @Override
  public String getCustomFieldDefaultValueStr() {
    return customFieldDefaultValueStr;
  }

  public void setCustomFieldDefaultValueStr(String customFieldDefaultValueStr) {
    this.customFieldDefaultValueStr = customFieldDefaultValueStr;
  }

  /** The default value converted to the field's type (the type's null when there is none). */
  @Override
  public Value<?> getCustomFieldDefaultValue() {
    // The field's type is looked up first; with no stored default, the type's null value is
    // returned, and otherwise the text is cast to that type with null as cast's second argument.
    Type<?> t = Type.getType(type);
    return customFieldDefaultValueStr == null ? t.nullValue() : t.cast(customFieldDefaultValueStr, null);
  }

  @Override
  public RecordFieldCalculationType getFieldCalculationType() {
    return fieldCalculationType;
  }

  public void setFieldCalculationType(RecordFieldCalculationType fieldCalculationType) {
    this.fieldCalculationType = fieldCalculationType;
  }

  @Override
  public RecordFieldTemplateType getFieldTemplateType() {
    return fieldTemplateType;
  }

  public void setFieldTemplateType(RecordFieldTemplateType fieldTemplateType) {
    this.fieldTemplateType = fieldTemplateType;
  }

  @Override
  public RecordFieldSubtype getSubType() {
    return subType;
  }

  public void setSubType(RecordFieldSubtype subType) {
    this.subType = subType;
  }

  @Override
  public String getRecordFieldSecurityMembershipFilter() {
    return recordFieldSecurityMembershipFilter;
  }

  public void setRecordFieldSecurityMembershipFilter(String recordFieldSecurityMembershipFilter) {
    this.recordFieldSecurityMembershipFilter = recordFieldSecurityMembershipFilter;
  }

  @Override
  public String getFieldFormat() {
    return fieldFormat;
  }

  public void setFieldFormat(String fieldFormat) {
    this.fieldFormat = fieldFormat;
  }

  @Override
  public List<ReadOnlyRecordSourceFieldMetaData> getMetaData() {
    // A new list is built on each call, so adding to or removing from it does not reach the
    // entity, although its elements are the entity's own child objects.
    return new ArrayList<>(metaData);
  }

  @Override
  public List<ReadOnlyRecordFieldAttribute> getFieldAttributes() {
    // A copy as well, so attributes can be added only through addAttribute.
    return new ArrayList<>(fieldAttributes);
  }

  /** Gives the field the attribute, unless it has it already. */
  public void addAttribute(FieldAttribute attribute) {
    // With the duplicate check, adding the same attribute twice still leaves one row.
    if (!hasAttribute(attribute)) {
      fieldAttributes.add(new Attribute(this, attribute));
    }
  }

  @Override
  public boolean hasAttribute(FieldAttribute attribute) {
    // A linear scan that compares the enum's name with each row's decoded type; a null attribute
    // fails at attribute.name().
    for (Attribute a : fieldAttributes) {
      if (attribute.name().equals(a.getAttributeType())) {
        return true;
      }
    }
    return false;
  }

  /** Whether both fields have the same type and the same source column type. */
  @Override
  public boolean hasSameType(ReadOnlyRecordSourceField field) {
    // A null field gives false, and two null types count as equal through Objects.equals, as do
    // two null source types.
    return field != null && Objects.equals(type, field.getType()) && Objects.equals(sourceFieldType, field.getSourceFieldType());
  }

  @Override
  public boolean hasSameCustomFieldExpr(ReadOnlyRecordSourceField field) {
    // Compares the raw expression text only, so two expressions that differ just in spacing count
    // as different, and two null expressions count as the same.
    return field != null && Objects.equals(customFieldExpr, field.getCustomFieldExpr());
  }

  /** Whether the expressions are held in their stored form or their display form. */
  public ExpressionTransformationState getExpressionTransformationState() {
    return expressionTransformationState;
  }

  public void setExpressionTransformationState(ExpressionTransformationState expressionTransformationState) {
    this.expressionTransformationState = expressionTransformationState;
  }

  @Override
  public String toString() {
    // Shows only the uuid, name and type, and touches no lazy child list.
    return "RecordSourceField[uuid=" + uuid + ", name=" + fieldName + ", type=" + type + "]";
  }
}
