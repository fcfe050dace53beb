/*
 * Backs the record type admin screen. loadFromRecordType copies a RecordTypeTemplate into the
 * form's fields, turning stored expressions into readable text and taking the first group of each
 * role from its RoleMap. createRoleMap goes the other way and builds a RoleMap from the form's
 * group ids. populateGroupNames must run after the group ids are set, because it looks up a
 * display name for each id. The static helpers convert expressions between stored and readable
 * form without throwing, measure an expression's longest form for length checks, and pick a url
 * stub that no record type uses yet.
 */
package com.torneno.record.admin;

import com.torneno.common.crypto.Base64UrlSafe;
import com.torneno.common.struts.BaseActionForm;
import com.torneno.core.Expression;
import com.torneno.core.design.TypeTransformer;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordTypeSecurity;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.domain.RecordTypeValidator;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.acl.Roles;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.type.refs.DataStoreEntityRef;
import com.torneno.type.refs.DatatypeRef;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.ProcessModelRef;
import com.torneno.type.refs.RuleRef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

public class RecordTypeForm extends BaseActionForm {
  private static final Logger LOG = Logger.getLogger(RecordTypeForm.class.getName());
  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private String pluralName;
  private String description;
  private String urlStub;
  /**
   * loadFromRecordType sets this to "ProcessModel", "DataStoreEntity", "Rule", "Expression" or
   * "Unknown", chosen by the type of the template's source; it does not set modelId, entityId,
   * ruleId or dataTypeId.
   */
  private String srcType;
  private Long modelId;
  private String entityId;
  private Long ruleId;
  private Long dataTypeId;
  private String sourceName;
  private String dataTypeName;
  private String listViewExpression;
  private String dashboardExpression;
  private String dataSourceExpression;
  private String filterExpression;
  private String facetExpression;
  private String sortField;
  private Boolean sortOrder;
  /**
   * Kept as text and read through isPublic(), which treats every value except exactly "false" as
   * public, so a new form starts out private.
   */
  private String isPublic = "false";
  private String browseId;
  private Long viewerGroupId;
  private Long auditorGroupId;
  private Long editorGroupId;
  private Long adminGroupId;
  
  public static String DEFAULT_DASHBOARD_NAME_EXPR = "=\"Summary\"";
  public static String DEFAULT_DASHBOARD_VISIBILITY_EXPR = "=true()";
  
  private String viewerGroupName;
  private String auditorGroupName;
  private String editorGroupName;
  private String adminGroupName;
  
  /**
   * Set only by loadFromRecordType; the form has a getter but no setter for it.
   */
  private boolean isSystem;
  
  public void loadFromRecordType(RecordTypeTemplate rt) {
    
    //Form has already been submitted
    if(name != null)
      return;
    
    this.id = (Long) rt.getId();
    this.name = rt.getName();
    this.pluralName = rt.getPluralName();
    this.description = rt.getDescription();
    this.urlStub = rt.getUrlStub();
    this.isSystem = rt.getIsSystem();
    this.isPublic = RecordTypeSecurity.isSupported(RecordTypeSecurity.RecordTypeSecurityFlags.PUBLIC, rt.getSecurity()) ? "true" : "false";  
    // The instanceof checks run in this order and the first match decides; only a DatatypeRef
    // source, shown as "Expression", also loads the filter and facet expressions.
    if (rt.getSource() instanceof ProcessModelRef) {
      srcType = "ProcessModel";
    } else if (rt.getSource() instanceof DataStoreEntityRef) {
      srcType = "DataStoreEntity";
    } else if (rt.getSource() instanceof RuleRef) {
      srcType = "Rule";
    } else if (rt.getSource() instanceof DatatypeRef) {
      srcType = "Expression";
      this.dataSourceExpression = safeRetrieveExpression(rt.getDataSrcExpr());
      this.filterExpression = safeRetrieveExpression(rt.getDefaultFiltersExpr());
      this.facetExpression = safeRetrieveExpression(rt.getFacetsListExpr());
    } else {
      srcType = "Unknown";
    }
    // Without a default sort, sortField and sortOrder keep what they held before, which is null on
    // a fresh form.
    SortInfo sortInfo = rt.getDefaultSortInfo();
    if (sortInfo != null) {
      this.sortField = sortInfo.getField();
      this.sortOrder = sortInfo.isAscending();
    }
    // Loaded for every source type, not only in the Expression branch above.
    this.dataSourceExpression = safeRetrieveExpression(rt.getDataSrcExpr());
    this.listViewExpression = safeRetrieveExpression(rt.getListViewTemplateExpr());
    // Reset first, so a record type with no summary detail view shows an empty dashboard
    // expression.
    this.dashboardExpression = null;

    DetailViewCfg detailView = getSummary(rt.getDetailViewCfgs());
    if (detailView != null) {
    this.dashboardExpression = safeRetrieveExpression(detailView.getUiExpr());
    }

    RoleMap roleMap = rt.getRoleMap();
    // A public record type has no viewer group on the form, which matches createRoleMap writing no
    // viewer entry in that case.
    this.viewerGroupId = isPublic() ? null : getGroupIdForRole(roleMap, Roles.RECORD_TYPE_VIEWER);
    this.auditorGroupId = getGroupIdForRole(roleMap, Roles.RECORD_TYPE_AUDITOR);
    this.editorGroupId = getGroupIdForRole(roleMap, Roles.RECORD_TYPE_EDITOR);
    this.adminGroupId = getGroupIdForRole(roleMap, Roles.RECORD_TYPE_ADMIN);
  }
  
  /**
   * Returns the first detail view whose url stub equals DetailViewCfg.DEFAULT_URL_STUB, or null
   * when none does; later matches are ignored.
   */
  private DetailViewCfg getSummary(List<DetailViewCfg> cfgs) {
    for (DetailViewCfg cfg : cfgs) {
      if (DetailViewCfg.DEFAULT_URL_STUB.equals(cfg.getUrlStub())) {
        return cfg;
      }
    }
    return null;
  }
  
  /**
   * Example: if an expression's stored form is 120 characters and its readable form is 135, the
   * result is 135; when a conversion fails, that step returns its input, so the input's own length
   * counts instead.
   */
  public static int getExpandedExpressionLength(String expression) {
    String storedExpr = RecordTypeForm.safeStoreExpression(expression);
    String retrievedExpr = RecordTypeForm.safeRetrieveExpression(storedExpr); //in case they're stored as names

    //Make sure we return the max of both lengths, in case they have more than one symbol that refs the same 
    //UUID stub, e.g. =symbolId1 + symbolId1, or =form!name and =form!:name which reference the same symbol
    return Math.max(storedExpr.length(), retrievedExpr.length());
  }
  
  /**
   * No exploding.
   */
  public static String safeRetrieveExpression(String expression) {
    // Converts the type ids inside a stored expression into namespaced type names for display; any
    // exception is logged at debug level and the input comes back unchanged, so a caller can't
    // tell a failed conversion from one that changed nothing.
    try {
      return Expression.retrieveExpression(expression, TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_EXACT);
    } catch (Exception e) {
      LOG.debug("Caught exception retrieving expression: " + e, e);
      return expression;
    }
  }
  
  /**
   * No exploding.
   */
  public static String safeStoreExpression(String expression) {
    // The reverse of safeRetrieveExpression: namespaced type names become type ids before saving,
    // with the same fallback of returning the input on any exception.
    try {
      return Expression.storeExpression(expression, null, TypeTransformer.TYPE_NAMESPACE_TO_TYPE_ID);
    } catch (Exception e) {
      LOG.debug("Caught exception storing expression: " + e, e);
      return expression;
    }
  }

  /** A url stub (8 URL-safe characters drawn from random) that no record type uses yet. */
  public static String generateUniqueUrlStub(Random random) {
    // Tries at most 10000 random candidates, checking each against existing record types; if every
    // one collides, the loop ends and IllegalStateException is thrown.
    for (int i = 0; i < 10000; i++) {
      // Six bytes are 48 bits, which Base64 encodes as exactly 8 characters with no padding.
      byte[] bytes = new byte[6];
      random.nextBytes(bytes);
      String candidate = new Base64UrlSafe().encode(bytes);
      if (RecordTypeValidator.uniqueRecordTypeStub.apply(candidate)) {
        return candidate;
      }
    }
    throw new IllegalStateException("No unique record type url stub found");
  }
  
  /**
   * Returns the first id that the role's group-id collection yields, such as the first of two
   * groups, and null when the role has no entry or the entry has no groups; any other groups on
   * that role do not appear on the form.
   */
  private Long getGroupIdForRole(RoleMap roleMap, Role role) { 
    Map<Role, RoleMapEntry> entryMap = roleMap.getEntriesByRole();
    RoleMapEntry entry = entryMap.get(role);
    if (entry != null && entry.getGroupIds() != null && entry.getGroupIds().size() >= 1) {
      Iterator<Long> entryIterator = entry.getGroupIds().iterator();
      Long firstGroupId = entryIterator.next();
      return firstGroupId;
    }
    return null;
  }

  /**
   * Must run after the group ids are set, whether by loadFromRecordType or from submitted values;
   * each null or unknown id gives a null name.
   */
  void populateGroupNames(ServiceContext sc) {
    GroupService gs = ServiceLocator.getGroupService(sc);
    viewerGroupName = getGroupName(viewerGroupId, gs);
    auditorGroupName = getGroupName(auditorGroupId, gs);
    editorGroupName = getGroupName(editorGroupId, gs);
    adminGroupName = getGroupName(adminGroupId, gs);
    
  }
  
  /**
   * A null id returns null without calling the service, and InvalidGroupException also yields
   * null; any other exception propagates to the caller.
   */
  private String getGroupName(Long groupId, GroupService gs) {
    try {
      if (groupId == null) {
        return null;
      }
      return gs.getGroupName(groupId);
    } catch (InvalidGroupException ige) {
      return null;
    }
  }
  
  /**
   * Builds four entries, or three when the type is public because the viewer entry is left out; a
   * role without a group still gets an entry, holding no groups.
   */
  RoleMap createRoleMap() {
    ArrayList<RoleMapEntry> entries = new ArrayList<RoleMapEntry>();
    if (!isPublic()) {
    	entries.add(createRoleMapEntryForGroup(Roles.RECORD_TYPE_VIEWER, viewerGroupId));
    }
    entries.add(createRoleMapEntryForGroup(Roles.RECORD_TYPE_AUDITOR, auditorGroupId));
    entries.add(createRoleMapEntryForGroup(Roles.RECORD_TYPE_EDITOR, editorGroupId));
    entries.add(createRoleMapEntryForGroup(Roles.RECORD_TYPE_ADMIN, adminGroupId));
    
    RoleMap.Builder builder = RoleMap.builder();
    return builder.entries(entries).build();
  }
  /**
   * Both null and 0 mean no group and give an entry with null group refs; for example, groupId 15
   * gives an entry holding the single GroupRefImpl(15).
   */
  private static RoleMapEntry createRoleMapEntryForGroup(Role role, Long groupId) {
    if (groupId == null || groupId == 0L) {
      return new RoleMapEntry(role, null, null);
    }
    ArrayList<GroupRef> groupRefList = new ArrayList<GroupRef>();
    groupRefList.add(new GroupRefImpl(groupId));
    return new RoleMapEntry(role, null, groupRefList);
  }
  
  /************************************************************************
  *  Standard Accessors/Mutators - Needed by Struts
  *************************************************************************/
  public Long getId() {
    return id;
  }
  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }

  public String getPluralName() {
    return pluralName;
  }
  public void setPluralName(String pluralName) {
    this.pluralName = pluralName;
  }

  public String getDescription() {
    return description;
  }
  public void setDescription(String description) {
    this.description = description;
  }
  
  public String getUrlStub() {
    return urlStub;
  }
  public void setUrlStub(String urlStub) {
    this.urlStub = urlStub;
  }

  public String getSrcType() {
    return srcType;
  }
  public void setSrcType(String srcType) {
    this.srcType = srcType;
  }

  public Long getModelId() {
    return modelId;
  }
  public void setModelId(Long modelId) {
    this.modelId = modelId;
  }

  public String getEntityId() {
    return entityId;
  }

  public void setEntityId(String entityId) {
    this.entityId = entityId;
  }

  public Long getRuleId() {
    return ruleId;
  }

  public void setRuleId(Long ruleId) {
    this.ruleId = ruleId;
  }

  public String getSourceName() {
    return sourceName;
  }
  public void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }

  public String getFacetExpression() {
    return facetExpression;
  }
  public void setFacetExpression(String facetExpression) {
    this.facetExpression = facetExpression;
  }

  public String getFilterExpression() {
    return filterExpression;
  }
  public void setFilterExpression(String filterExpression) {
    this.filterExpression = filterExpression;
  }

  public String getDataSourceExpression() {
    return dataSourceExpression;
  }
  public void setDataSourceExpression(String dataSourceExpression) {
    this.dataSourceExpression = dataSourceExpression;
  }

  public String getListViewExpression() {
    return listViewExpression;
  }
  public void setListViewExpression(String listViewExpression) {
    this.listViewExpression = listViewExpression;
  }
  
  public String getSortField() {
    return sortField;
  }
  public void setSortField(String sortField) {
    this.sortField = sortField;
  }

  public Boolean getSortOrder() {
    return sortOrder;
  }
  public void setSortOrder(Boolean sortOrder) {
    this.sortOrder = sortOrder;
  }
  
  public String getBrowseId() {
    return browseId;
  }
  public void setBrowseId(String browseId) {
    this.browseId = browseId;
  }

  public Long getViewerGroupId() {
    return viewerGroupId;
  }
  public void setViewerGroupId(Long viewerGroupId) {
    this.viewerGroupId = viewerGroupId;
  }

  public Long getAuditorGroupId() {
    return auditorGroupId;
  }
  public void setAuditorGroupId(Long auditorGroupId) {
    this.auditorGroupId = auditorGroupId;
  }

  public Long getEditorGroupId() {
    return editorGroupId;
  }
  public void setEditorGroupId(Long editorGroupId) {
    this.editorGroupId = editorGroupId;
  }

  public Long getAdminGroupId() {
    return adminGroupId;
  }
  public void setAdminGroupId(Long adminGroupId) {
    this.adminGroupId = adminGroupId;
  }

  public String getDashboardExpression() {
    return dashboardExpression;
  }
  public void setDashboardExpression(String dashboardExpression) {
    this.dashboardExpression = dashboardExpression;
  }
  
  public String getViewerGroupName() {
    return viewerGroupName;
  }
  public void setViewerGroupName(String viewerGroupName) {
    this.viewerGroupName = viewerGroupName;
  }

  public String getAuditorGroupName() {
    return auditorGroupName;
  }
  public void setAuditorGroupName(String auditorGroupName) {
    this.auditorGroupName = auditorGroupName;
  }

  public String getEditorGroupName() {
    return editorGroupName;
  }
  public void setEditorGroupName(String editorGroupName) {
    this.editorGroupName = editorGroupName;
  }

  public String getAdminGroupName() {
    return adminGroupName;
  }
  public void setAdminGroupName(String adminGroupName) {
    this.adminGroupName = adminGroupName;
  }

  public boolean getIsSystem() {
    return isSystem;
  }
  
  public Long getDataTypeId() {
    return dataTypeId;
  }
  public void setDataTypeId(Long dataTypeId) {
    this.dataTypeId = dataTypeId;
  }

  public String getDataTypeName() {
    return dataTypeName;
  }
  public void setDataTypeName(String dataTypeName) {
    this.dataTypeName = dataTypeName;
  }
  
  public String getIsPublic() {
    return isPublic;
  }
  
  /**
   * Only the exact string "false" means private, so "true", "yes" and null all count as public.
   */
  public boolean isPublic() {
    return !"false".equals(isPublic);
  }
  public void setIsPublic(String isPublic) {
    this.isPublic = isPublic;
  }
  
  /**
   * Stores "true" or "false", the two strings Boolean.toString produces.
   */
  public void setPublic(boolean b) {
    this.isPublic = Boolean.toString(b);
  }
  
}
