/*
 * A JPA entity for one record type's configuration, with flat columns rebuilt into richer objects
 * when read. The source is stored as a type QName string plus a uuid, and getSource turns the pair
 * back into a typed reference. Default filters are stored as JSON through property access on
 * getDefaultFiltersData. The role map is stored as one row per holder and regrouped by role on
 * each read. Field configs are a two-way relation, so they must be added and removed through
 * addFieldCfg and removeFieldCfg. Transient fields hold per-request state that callers set, such
 * as predefined filters, facets, the user's role name and the public flag.
 */
package com.torneno.record.domain;

import com.torneno.common.query.Facet;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.config.xsd.TypeQNameUtil;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.acl.Roles;
import com.torneno.security.audit.AuditInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.refs.DataStoreEntityRef;
import com.torneno.type.refs.DataStoreEntityRefImpl;
import com.torneno.type.refs.DatatypeRef;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.ProcessModelRef;
import com.torneno.type.refs.RecordTypeRefImpl;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.RuleRef;
import com.torneno.type.refs.XmlProcessModelRefAdapter;
import com.torneno.type.refs.XmlRuleRefAdapter;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.namespace.QName;

/**
 * A record type: its names and url stub, the source its records come from, the list view, facet,
 * dashboard and related action configs, its default filters, and who may use it (its role map and
 * security flags). Stored in record_type with its configs in their own tables.
 */
@Entity
@Table(name = "record_type")
public class RecordType implements RecordTypeTemplate, RecordTypeWithFacets, ReadOnlyRecordTypeWithDefaultFilters {
  /**
   * The same qualified name that RecordTypeInfo uses.
   */
  public static final QName QNAME = RecordTypeInfo.QNAME;
  /** The roles on a record type, from lowest to highest. */
  public static final LinkedHashSet<Role> ALL_ROLES = new LinkedHashSet<>(Arrays.asList(Roles.RECORD_TYPE_VIEWER,
      Roles.RECORD_TYPE_AUDITOR, Roles.RECORD_TYPE_EDITOR, Roles.RECORD_TYPE_ADMIN));
  /** The binding of the identifier of the record an expression is evaluated for. */
  public static final Id RECORD_ID = ReadOnlyRecordTypeTemplate.RP_ID;
  /** The binding of the record type an expression is evaluated for. */
  public static final Id RECORD_TYPE_ID = new Id(Domain.RECORD_PROPERTY, "recordType");
  /**
   * Describes the record id binding as a STRING property under the binding's own name.
   */
  public static final Type.PropertyDescriptor RECORD_ID_PROP_DESC = new Type.PropertyDescriptor(Type.STRING, RECORD_ID.getName());
  /** The stored properties that hold no expressions, so that they cannot reference datatypes. */
  public static final ImmutableSet<String> PROPERTIES_WHICH_CANNOT_REFERENCE_DATATYPES = ImmutableSet.of("id", "uuid",
      "name", "pluralName", "description", "urlStub", "isSystem", "security", "layoutType", "sourceTypeStr");
  /**
   * Tolerates null: a null record type maps to a null id instead of throwing.
   */
  public static final Function<RecordType, Long> selectId = rt -> rt == null ? null : rt.getId();

  /**
   * One shared Gson instance, used only to write and read the default filters column.
   */
  private static final Gson GSON = new Gson();

  /** Where a record type's records come from. */
  public enum RecordTypeType {
    /**
     * Each kind is tied to a reference interface, and getSourceType derives the stored QName from
     * that interface.
     */
    EntityBacked(DataStoreEntityRef.class), ProcessBacked(ProcessModelRef.class), RuleBacked(RuleRef.class),
    ExpressionBacked(DatatypeRef.class);

    private final Class<? extends Ref> refType;

    RecordTypeType(Class<? extends Ref> refType) {
      this.refType = refType;
    }

    /**
     * Computed on every call from the reference class; nothing is cached.
     */
    public QName getSourceType() {
      return TypeQNameUtil.getQName(refType);
    }

    /**
     * A linear scan that compares each kind's QName in string form with the stored text. It
     * returns null when nothing matches, so getType and getSource then treat the source as
     * unknown.
     */
    static RecordTypeType of(String sourceTypeStr) {
      for (RecordTypeType t : values()) {
        if (t.getSourceType().toString().equals(sourceTypeStr)) {
          return t;
        }
      }
      return null;
    }
  }

  /** A list of record types, as one value. */
  public static class RecordTypeList {
    /**
     * Keeps the caller's list as it is, without copying it.
     */
    private final List<RecordType> recordTypes;

    public RecordTypeList(List<RecordType> recordTypes) {
      this.recordTypes = recordTypes;
    }

    public List<RecordType> getRecordTypes() {
      return recordTypes;
    }
  }

  /** One holder of one role: a user (by uuid) or a group (by id). */
  @Embeddable
  public static class RoleMapRow {
    /**
     * Only the role name is required. setRoleMap fills exactly one of userUuid and groupId and
     * leaves the other null.
     */
    @Column(name = "role_name", nullable = false)
    private String roleName;
    @Column(name = "user_uuid")
    private String userUuid;
    @Column(name = "group_id")
    private Long groupId;

    /**
     * A no-argument constructor for JPA, which needs one to build embedded rows.
     */
    protected RoleMapRow() {
    }

    RoleMapRow(String roleName, String userUuid, Long groupId) {
      this.roleName = roleName;
      this.userUuid = userUuid;
      this.groupId = groupId;
    }

    public String getRoleName() {
      return roleName;
    }

    public String getUserUuid() {
      return userUuid;
    }

    public Long getGroupId() {
      return groupId;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof RoleMapRow)) {
        return false;
      }
      RoleMapRow r = (RoleMapRow) o;
      // Compares all three fields, so the row set keeps each (role, user, group) triple once. A
      // user listed twice under one role collapses to a single row.
      return roleName.equals(r.roleName) && Objects.equals(userUuid, r.userUuid) && Objects.equals(groupId, r.groupId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(roleName, userUuid, groupId);
    }
  }

  /** The stored form of a default filter: field, operator symbol and value expression. */
  private static final class StoredFilter {
    /**
     * Gson writes these fields under their names as JSON keys. Renaming a field stops JSON already
     * in the default_filters column from being read.
     */
    String field;
    String operator;
    String valueExpression;
  }

  /** A datatype (expression source) reference; its uuid is the type's qualified name. */
  private static final class SourceDatatypeRef implements DatatypeRef {
    private final String uuid;

    SourceDatatypeRef(String uuid) {
      this.uuid = uuid;
    }

    @Override
    public Long getId() {
      // This reference never carries an id; the uuid alone identifies it.
      return null;
    }

    @Override
    public String getUuid() {
      return uuid;
    }

    @Override
    public boolean equals(Object o) {
      // Equality and the hash use only the uuid, so two references to the same datatype are equal.
      return o instanceof SourceDatatypeRef && uuid.equals(((SourceDatatypeRef) o).uuid);
    }

    @Override
    public int hashCode() {
      return uuid.hashCode();
    }
  }

  @javax.persistence.Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Non-null in the database and not filled in here, unlike the action configs, so a uuid must be
   * set before the first save.
   */
  @Column(name = "uuid", nullable = false, unique = true)
  private String uuid;
  @Column(name = "name")
  private String name;
  @Column(name = "plural_name")
  private String pluralName;
  @Column(name = "description", columnDefinition = "text")
  private String description;
  @Column(name = "url_stub")
  private String urlStub;
  @Column(name = "is_system", nullable = false)
  private boolean isSystem;
  /**
   * The source type QName in QName.toString form, written by setSource. It is read back by
   * getSourceType and by RecordTypeType.of.
   */
  @Column(name = "source_type")
  private String sourceTypeStr;
  /**
   * Holds whatever the source reference returns as its uuid, which is the qualified name for
   * datatype sources.
   */
  @Column(name = "source_uuid")
  private String sourceUuid;
  @Column(name = "data_src_expr", columnDefinition = "text")
  private String dataSrcExpr;
  @Column(name = "facets_list_expr", columnDefinition = "text")
  private String facetsListExpr;
  @Column(name = "default_filters_expr", columnDefinition = "text")
  private String defaultFiltersExpr;
  @Column(name = "list_view_tmpl_expr", columnDefinition = "text")
  private String listViewTemplateExpr;
  @Column(name = "title_expr", columnDefinition = "text")
  private String titleExpr;
  /**
   * Stored as the constant's name, so renaming FEED or GRID stops existing rows from loading.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "layout_type", length = 16)
  private RecordLayoutConfig layoutType;
  @Column(name = "default_sort_field")
  private String defaultSortField;
  /**
   * May be null. getDefaultSortInfo reads a null here as ascending.
   */
  @Column(name = "default_sort_asc")
  private Boolean defaultSortAscending;
  /**
   * A bit set tested with RecordTypeSecurity.isSupported.
   */
  @Column(name = "security", nullable = false)
  private short security;
  /** The bits of {@link RecordTypeEnabledFeatures} and the sync settings of a synced record type. */
  @Column(name = "enabled_features")
  private Long enabledFeatures;
  /**
   * These wrapper columns may be null in old rows. Their getters read null as false.
   */
  @Column(name = "is_visible_in_data_fabric")
  private Boolean isVisibleInDataFabric;
  @Column(name = "uses_rolling_sync_limit")
  private Boolean usesRollingSyncLimit;
  @Column(name = "uses_recovery_sync")
  private Boolean usesRecoverySync;
  @Column(name = "is_scheduled_indexing_enabled")
  private Boolean isScheduledIndexingEnabled;
  /**
   * The four audit columns are written together by setAuditInfo.
   */
  @Column(name = "created_by")
  private String createdBy;
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "created_ts")
  private Date createdAt;
  @Column(name = "updated_by")
  private String updatedBy;
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "updated_ts")
  private Date updatedAt;
  /**
   * The FieldCfg side owns the foreign key through its recordType property. Without the
   * back-reference set in addFieldCfg, the row would not be linked.
   */
  @OneToMany(mappedBy = "recordType", cascade = CascadeType.ALL, orphanRemoval = true)
  private Set<FieldCfg> fieldCfgs = new HashSet<>();
  /**
   * A one-way relation: rt_id lives in the child table and idx holds the list position, so list
   * order is saved.
   */
  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "rt_id")
  @OrderColumn(name = "idx")
  private List<DetailViewCfg> detailViewCfgs = new ArrayList<>();
  /**
   * Mapped like detailViewCfgs, so the related action table gets its rt_id and idx from this list.
   */
  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "rt_id")
  @OrderColumn(name = "idx")
  private List<RelatedActionCfg> relatedActionCfgs = new ArrayList<>();
  /**
   * Stored as one row per (role, holder) in record_type_role_map. getRoleMap and setRoleMap
   * convert between these rows and a RoleMap.
   */
  @ElementCollection
  @CollectionTable(name = "record_type_role_map", joinColumns = @JoinColumn(name = "rt_id"))
  private Set<RoleMapRow> roleMapRows = new HashSet<>();

  /**
   * Marked transient, yet still saved: Hibernate reads and writes it as JSON through
   * getDefaultFiltersData and setDefaultFiltersData.
   */
  @Transient
  private List<Filter<TypedValue>> defaultFilters = new ArrayList<>();
  /**
   * Never stored. Callers set it, and it is empty until they do.
   */
  @Transient
  private List<Filter<TypedValue>> predefinedFilters = new ArrayList<>();
  /**
   * Never stored. It holds facets that callers set, which getVisibleFacets then trims.
   */
  @Transient
  private List<Facet<TypedValue>> facets = new ArrayList<>();
  /**
   * Per-object state that is never saved.
   */
  @Transient
  private String opaqueId;
  /**
   * The current user's role, set from outside and never saved.
   */
  @Transient
  private String userRoleName;
  /**
   * Set through setPublic and never worked out from the security bits here.
   */
  @Transient
  private boolean isPublic;
  /**
   * Only hides the role map from getRoleMap. roleMapRows stays as it is and is still saved.
   */
  @Transient
  private boolean roleMapDiscarded;

  public RecordType() {
  }

  // ---- identity and names

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getPluralName() {
    return pluralName;
  }

  @Override
  public void setPluralName(String pluralName) {
    this.pluralName = pluralName;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String getUrlStub() {
    return urlStub;
  }

  @Override
  public void setUrlStub(String urlStub) {
    this.urlStub = urlStub;
  }

  @Override
  public boolean getIsSystem() {
    return isSystem;
  }

  @Override
  public void setIsSystem(boolean isSystem) {
    this.isSystem = isSystem;
  }

  @Override
  public String getOpaqueId() {
    return opaqueId;
  }

  @Override
  public void setOpaqueId(String opaqueId) {
    this.opaqueId = opaqueId;
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    // Builds a reference from the arguments given, not from this object's own id and uuid.
    return new RecordTypeRefImpl(id, uuid);
  }

  @Override
  public AuditInfo getAuditInfo() {
    // Always returns a new AuditInfo and never null, even when all four fields are null.
    return new AuditInfo(createdBy, createdAt, updatedBy, updatedAt);
  }

  @Override
  public void setAuditInfo(AuditInfo auditInfo) {
    // A null argument clears all four audit fields.
    this.createdBy = auditInfo == null ? null : auditInfo.getCreatedBy();
    this.createdAt = auditInfo == null ? null : auditInfo.getCreatedAt();
    this.updatedBy = auditInfo == null ? null : auditInfo.getUpdatedBy();
    this.updatedAt = auditInfo == null ? null : auditInfo.getUpdatedAt();
  }

  // ---- source

  /** The source of the records: a process model, data store entity, rule or datatype reference. */
  @Override
  public Ref<Long, String> getSource() {
    // Builds a new reference on every call from the stored type string and uuid.
    RecordTypeType type = getType();
    // An unknown type string or a missing uuid gives no source at all.
    if (type == null || sourceUuid == null) {
      return null;
    }
    switch (type) {
      case ProcessBacked:
        return new XmlProcessModelRefAdapter.ProcessModelRefImpl(sourceUuid);
      case EntityBacked:
        // Entity sources are rebuilt with a null id, because only the uuid is stored.
        return new DataStoreEntityRefImpl(null, sourceUuid);
      case RuleBacked:
        return new XmlRuleRefAdapter.RuleRefImpl(sourceUuid);
      // Since the type is non-null here, only ExpressionBacked reaches this branch.
      default:
        return new SourceDatatypeRef(sourceUuid);
    }
  }

  @Override
  public void setSource(Ref source) {
    // Keeps only the source's uuid and the QName of its runtime class; the source's id is dropped.
    // A null source clears both columns.
    Object uuid = source == null ? null : source.getUuid();
    this.sourceTypeStr = source == null ? null : String.valueOf(TypeQNameUtil.getQName(source.getClass()));
    this.sourceUuid = uuid == null ? null : uuid.toString();
  }

  /** The qualified name of the source's type, e.g. {types namespace}ProcessModel. */
  @Override
  public QName getSourceType() {
    // QName.valueOf parses the "{namespace}local" form that setSource wrote.
    return sourceTypeStr == null ? null : QName.valueOf(sourceTypeStr);
  }

  /** The uuid (or qualified name) of the source as stored, whatever the source type. */
  public String getSourceUuid() {
    return sourceUuid;
  }

  @Override
  public RecordTypeType getType() {
    // Parsed again on every call. It is null when the stored string matches no kind.
    return sourceTypeStr == null ? null : RecordTypeType.of(sourceTypeStr);
  }

  @Override
  public String getDataSrcExpr() {
    return dataSrcExpr;
  }

  @Override
  public void setDataSrcExpr(String dataSrcExpr) {
    this.dataSrcExpr = dataSrcExpr;
  }

  /**
   * The typed value of a record identifier given as text: an integer when the text is one, a
   * string otherwise.
   */
  public TypedValue parseRecordId(String recordId) {
    // The pattern allows an optional minus sign and 1 to 18 digits, so Long.valueOf cannot
    // overflow. For example, "42" becomes INTEGER 42 and "-7" becomes INTEGER -7. "007" becomes
    // INTEGER 7, dropping the leading zeros.
    if (recordId != null && recordId.matches("-?\\d{1,18}")) {
      return new TypedValue(Type.INTEGER.getTypeId(), Long.valueOf(recordId));
    }
    // Non-numeric text such as "abc", a 19-digit number, and null all become STRING values. A null
    // id gives a STRING with a null value.
    return new TypedValue(Type.STRING.getTypeId(), recordId);
  }

  // ---- list view

  @Override
  public String getListViewTemplateExpr() {
    return listViewTemplateExpr;
  }

  @Override
  public void setListViewTemplateExpr(String listViewTemplateExpr) {
    this.listViewTemplateExpr = listViewTemplateExpr;
  }

  @Override
  public String getTitleExpr() {
    return titleExpr;
  }

  @Override
  public void setTitleExpr(String titleExpr) {
    this.titleExpr = titleExpr;
  }

  @Override
  public RecordLayoutConfig getLayoutType() {
    return layoutType;
  }

  @Override
  public void setLayoutType(RecordLayoutConfig layoutType) {
    this.layoutType = layoutType;
  }

  @Override
  public SortInfo getDefaultSortInfo() {
    // With no field there is no default sort. Any stored direction other than FALSE, including
    // null, gives ascending.
    return defaultSortField == null ? null : new SortInfo(defaultSortField, !Boolean.FALSE.equals(defaultSortAscending));
  }

  @Override
  public void setDefaultSortInfo(SortInfo defaultSortInfo) {
    // A null sort info clears both the field and the direction.
    this.defaultSortField = defaultSortInfo == null ? null : defaultSortInfo.getField();
    this.defaultSortAscending = defaultSortInfo == null ? null : defaultSortInfo.isAscending();
  }

  // ---- facets and filters

  @Override
  public String getFacetsListExpr() {
    return facetsListExpr;
  }

  @Override
  public void setFacetsListExpr(String facetsListExpr) {
    this.facetsListExpr = facetsListExpr;
  }

  @Override
  public String getDefaultFiltersExpr() {
    return defaultFiltersExpr;
  }

  @Override
  public void setDefaultFiltersExpr(String defaultFiltersExpr) {
    this.defaultFiltersExpr = defaultFiltersExpr;
  }

  /** The default filters configured one by one (each a field, an operator and a value expression). */
  @Override
  public List<Filter<TypedValue>> getDefaultFilters() {
    return defaultFilters;
  }

  /**
   * The stored form of the default filters, as JSON; Hibernate reads and writes the filters
   * through this property.
   */
  @Access(AccessType.PROPERTY)
  @Column(name = "default_filters", columnDefinition = "text")
  protected String getDefaultFiltersData() {
    // A null or empty list is stored as a null column, which setDefaultFiltersData reads back as
    // an empty list.
    if (defaultFilters == null || defaultFilters.isEmpty()) {
      return null;
    }
    List<StoredFilter> stored = new ArrayList<>();
    for (Filter<TypedValue> f : defaultFilters) {
      StoredFilter s = new StoredFilter();
      s.field = f.getField();
      // Only the field, the operator symbol and the value expression survive a save; any other
      // Filter state is lost. A null operator stays null.
      s.operator = f.getOperator() == null ? null : f.getOperator().getSymbol();
      s.valueExpression = f.getValueExpression();
      stored.add(s);
    }
    return GSON.toJson(stored);
  }

  /**
   * Always replaces the list with a new one. Null or empty data gives an empty list, never null.
   */
  protected void setDefaultFiltersData(String data) {
    List<Filter<TypedValue>> filters = new ArrayList<>();
    if (data != null && !data.isEmpty()) {
      // The anonymous TypeToken keeps the List<StoredFilter> element type, which Gson needs
      // because generics are erased at run time.
      List<StoredFilter> stored = GSON.fromJson(data, new TypeToken<List<StoredFilter>>() {}.getType());
      for (StoredFilter s : stored) {
        // Operators are looked up again by the symbol written in getDefaultFiltersData.
        filters.add(TypedValueQuery.TypedValueBuilder.FilterOpExpr.filter(s.field,
            s.operator == null ? null : FilterOperator.get(s.operator), s.valueExpression));
      }
    }
    this.defaultFilters = filters;
  }

  /** The default filters as evaluated for use, set by the service. */
  @Override
  public List<Filter<TypedValue>> getPredefinedFilters() {
    return predefinedFilters;
  }

  public void setPredefinedFilters(List<Filter<TypedValue>> predefinedFilters) {
    this.predefinedFilters = predefinedFilters;
  }

  @Override
  public void setFacets(List<Facet<TypedValue>> facets) {
    this.facets = facets;
  }

  @Override
  public List<Facet<TypedValue>> getFacets() {
    return facets;
  }

  /** The facets that users see: all evaluated facets but those whose field config is hidden. */
  @Override
  public List<Facet<TypedValue>> getVisibleFacets() {
    // Returns a new list on each call. With no facets set, it returns an empty list rather than
    // null.
    if (facets == null) {
      return new ArrayList<>();
    }
    // A field counts as hidden only when its visibility expression is a literal false. Any other
    // expression leaves its facet visible.
    Set<String> hidden = fieldCfgs.stream()
        .filter(c -> c.getVisibilityExpr() != null && isFalseLiteral(c.getVisibilityExpr()))
        .map(FieldCfg::getName).collect(Collectors.toSet());
    // Facets are matched to field configs by name. A facet with no matching field config stays
    // visible.
    return facets.stream().filter(f -> !hidden.contains(f.getName())).collect(Collectors.toList());
  }

  private static boolean isFalseLiteral(String expr) {
    // Trimming and lowercasing make " =FALSE() " match "=false()". Expressions such as
    // "=not(true())" do not match.
    String e = expr.trim().toLowerCase();
    return e.equals("false") || e.equals("=false") || e.equals("false()") || e.equals("=false()");
  }

  @Override
  public Set<FieldCfg> getFieldCfgs() {
    return fieldCfgs;
  }

  @Override
  public List<FieldCfg> getFieldCfgsOrdered(Comparator<FieldCfg> comparator) {
    // Sorts a copy, so the stored set and its order are untouched.
    List<FieldCfg> ordered = new ArrayList<>(fieldCfgs);
    ordered.sort(comparator);
    return ordered;
  }

  @Override
  public void addAllFieldCfgs(Set<FieldCfg> cfgs) {
    // Each config goes through addFieldCfg so that its back-reference is set.
    cfgs.forEach(this::addFieldCfg);
  }

  @Override
  public void addFieldCfg(FieldCfg fieldCfg) {
    // Sets the owning side first, so the link is saved even though fieldCfgs is the inverse side.
    fieldCfg.setRecordType(this);
    fieldCfgs.add(fieldCfg);
  }

  @Override
  public void removeFieldCfg(FieldCfg fieldCfg) {
    // Clears the back-reference only if the config was in the set. orphanRemoval then deletes it
    // when changes are flushed.
    if (fieldCfgs.remove(fieldCfg)) {
      fieldCfg.setRecordType(null);
    }
  }

  @Override
  public void removeAllFieldCfgs(Set<FieldCfg> cfgs) {
    // Works on a copy, so passing getFieldCfgs() itself does not cause a
    // ConcurrentModificationException while removing.
    new ArrayList<>(cfgs).forEach(this::removeFieldCfg);
  }

  // ---- dashboards and related actions

  @Override
  public List<DetailViewCfg> getDetailViewCfgs() {
    return detailViewCfgs;
  }

  @Override
  public void setDetailViewCfgs(List<DetailViewCfg> detailViewCfgs) {
    this.detailViewCfgs = detailViewCfgs;
  }

  /** The dashboard with the url stub, or null. */
  @Override
  public DetailViewCfg getDetailViewCfgByUrlStub(String urlStub) {
    // A null list or a null stub gives null instead of throwing.
    if (detailViewCfgs == null || urlStub == null) {
      return null;
    }
    // If two dashboards share a stub, the first in list order wins.
    for (DetailViewCfg cfg : detailViewCfgs) {
      if (urlStub.equals(cfg.getUrlStub())) {
        return cfg;
      }
    }
    return null;
  }

  @Override
  public List<RelatedActionCfg> getRelatedActionCfgs() {
    return relatedActionCfgs;
  }

  @Override
  public void setRelatedActionCfgs(List<RelatedActionCfg> relatedActionCfgs) {
    this.relatedActionCfgs = relatedActionCfgs;
  }

  /** The related action with the id, or null. */
  @Override
  public RelatedActionCfg getRelatedActionCfg(long id) {
    // Unsaved actions with a null id are skipped, and the null check prevents unboxing a null. The
    // Long is unboxed and compared by value with the primitive id.
    for (RelatedActionCfg cfg : relatedActionCfgs) {
      if (cfg.getId() != null && cfg.getId() == id) {
        return cfg;
      }
    }
    return null;
  }

  /** The expressions of all dashboards and the title. */
  @Override
  public Set<String> getExpressionsDashboard() {
    // The LinkedHashSet keeps the order: title first, then each dashboard's name, UI, visibility
    // and header. Repeated text appears once, and null or empty expressions are skipped.
    Set<String> exprs = new LinkedHashSet<>();
    addIfPresent(exprs, titleExpr);
    for (DetailViewCfg cfg : detailViewCfgs) {
      addDashboardExpressions(exprs, cfg);
    }
    return exprs;
  }

  /** The expressions of the dashboard with the url stub and the title. */
  @Override
  public Set<String> getExpressionsDashboard(String dashboardUrlStub) {
    Set<String> exprs = new LinkedHashSet<>();
    addIfPresent(exprs, titleExpr);
    // An unknown or null stub leaves only the title expression.
    DetailViewCfg cfg = getDetailViewCfgByUrlStub(dashboardUrlStub);
    if (cfg != null) {
      addDashboardExpressions(exprs, cfg);
    }
    return exprs;
  }

  /** The context and visibility expressions of the related actions. */
  @Override
  public Set<String> getExpressionsRelatedActions() {
    // For each action the context expression comes first, then the visibility expression.
    Set<String> exprs = new LinkedHashSet<>();
    for (RelatedActionCfg cfg : relatedActionCfgs) {
      addIfPresent(exprs, cfg.getContextExpr());
      addIfPresent(exprs, cfg.getVisibilityExpr());
    }
    return exprs;
  }

  private static void addDashboardExpressions(Set<String> exprs, DetailViewCfg cfg) {
    addIfPresent(exprs, cfg.getNameExpr());
    addIfPresent(exprs, cfg.getUiExpr());
    addIfPresent(exprs, cfg.getVisibilityExpr());
    addIfPresent(exprs, cfg.getHeaderExpr());
  }

  private static void addIfPresent(Set<String> exprs, String expr) {
    if (expr != null && !expr.isEmpty()) {
      exprs.add(expr);
    }
  }

  // ---- security

  /** Who holds which role; null after {@link #discardRoleMap()}. */
  @Override
  public RoleMap getRoleMap() {
    // While discarded, readers get null even though roleMapRows still holds rows.
    if (roleMapDiscarded) {
      return null;
    }
    // Rows are grouped by role name in the set's iteration order. Roles with no rows do not appear
    // in the map.
    Map<String, List<RoleMapRow>> byRole = new LinkedHashMap<>();
    for (RoleMapRow row : roleMapRows) {
      byRole.computeIfAbsent(row.getRoleName(), k -> new ArrayList<>()).add(row);
    }
    List<RoleMapEntry> entries = new ArrayList<>();
    for (Map.Entry<String, List<RoleMapRow>> e : byRole.entrySet()) {
      List<String> users = new ArrayList<>();
      List<GroupRef> groups = new ArrayList<>();
      for (RoleMapRow row : e.getValue()) {
        if (row.getUserUuid() != null) {
          users.add(row.getUserUuid());
        }
        if (row.getGroupId() != null) {
          groups.add(new GroupRefImpl(row.getGroupId()));
        }
      }
      // For example, rows (viewer, u1, -), (viewer, -, 5) and (editor, u2, -) become viewer with
      // users [u1] and group 5, and editor with users [u2] and no groups.
      entries.add(new RoleMapEntry(new Role(e.getKey()), users, groups));
    }
    return RoleMap.builder().entries(entries).build();
  }

  @Override
  public void setRoleMap(RoleMap roleMap) {
    // Clears the set in place rather than assigning a new one, so Hibernate keeps tracking the
    // collection it loaded. Setting a new map also undoes discardRoleMap.
    roleMapRows.clear();
    roleMapDiscarded = false;
    // A null role map leaves no rows, which removes every holder.
    if (roleMap == null) {
      return;
    }
    // Each user and each group becomes its own row. Duplicates collapse because of RoleMapRow's
    // equality.
    for (RoleMapEntry entry : roleMap.getEntries()) {
      for (String user : entry.getUserUuids()) {
        roleMapRows.add(new RoleMapRow(entry.getRole().getName(), user, null));
      }
      for (Long groupId : entry.getGroupIds()) {
        roleMapRows.add(new RoleMapRow(entry.getRole().getName(), null, groupId));
      }
    }
  }

  /** Hides the role map from readers of this object; the stored role map is kept. */
  @Override
  public void discardRoleMap() {
    // Undone only by setRoleMap.
    roleMapDiscarded = true;
  }

  @Override
  public LinkedHashSet<Role> getRoles() {
    // Returns the shared static set, so callers must not modify it.
    return ALL_ROLES;
  }

  /** The name of the highest role the current user holds, as set by the DAO. */
  @Override
  public String getUserRoleName() {
    return userRoleName;
  }

  @Override
  public void setUserRoleName(String userRoleName) {
    this.userRoleName = userRoleName;
  }

  @Override
  public short getSecurity() {
    return security;
  }

  @Override
  public void setSecurity(short security) {
    this.security = security;
  }

  public boolean isPublic() {
    // Reflects only what setPublic stored; it is not read from the security bits.
    return isPublic;
  }

  // ---- synced record type settings (null columns read as 0 and false)

  public long getEnabledFeatures() {
    // A null column reads as NO_FEATURES_ENABLED.
    return enabledFeatures == null ? RecordTypeEnabledFeatures.NO_FEATURES_ENABLED : enabledFeatures;
  }

  public void setEnabledFeatures(long enabledFeatures) {
    this.enabledFeatures = enabledFeatures;
  }

  public boolean getIsVisibleInDataFabric() {
    // A null column reads as false. The three getters below follow the same rule.
    return Boolean.TRUE.equals(isVisibleInDataFabric);
  }

  public void setIsVisibleInDataFabric(boolean isVisibleInDataFabric) {
    this.isVisibleInDataFabric = isVisibleInDataFabric;
  }

  public boolean getUsesRollingSyncLimit() {
    return Boolean.TRUE.equals(usesRollingSyncLimit);
  }

  public void setUsesRollingSyncLimit(boolean usesRollingSyncLimit) {
    this.usesRollingSyncLimit = usesRollingSyncLimit;
  }

  public boolean getUsesRecoverySync() {
    return Boolean.TRUE.equals(usesRecoverySync);
  }

  public void setUsesRecoverySync(boolean usesRecoverySync) {
    this.usesRecoverySync = usesRecoverySync;
  }

  public boolean getIsScheduledIndexingEnabled() {
    return Boolean.TRUE.equals(isScheduledIndexingEnabled);
  }

  public void setIsScheduledIndexingEnabled(boolean isScheduledIndexingEnabled) {
    this.isScheduledIndexingEnabled = isScheduledIndexingEnabled;
  }

  public void setPublic(boolean isPublic) {
    this.isPublic = isPublic;
  }

  @Override
  public String toString() {
    // Only the id, uuid and name appear, so the text stays short.
    return "RecordType[id=" + id + ", uuid=" + uuid + ", name=" + name + "]";
  }
}
