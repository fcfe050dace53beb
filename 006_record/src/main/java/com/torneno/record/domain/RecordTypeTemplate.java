/*
 * Declares the settings of a record type definition that can be read and written: its identity,
 * names, field configs, detail view and related action configs, and expressions for the data
 * source, facets, default filters, list view and title. It also covers audit data, default sort,
 * roles and security. It extends RecordTypeWithRelatedActionsAndDetailViewCfgs with setters and
 * with methods that add and remove field configs.
 */
package com.torneno.record.domain;

import com.torneno.common.query.Filter;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.audit.AuditInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.refs.Ref;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This interface defines the common methods of a record type definition.
 */
public interface RecordTypeTemplate extends RecordTypeWithRelatedActionsAndDetailViewCfgs {

  /**
   * Narrowed to return a reference keyed by a Long id and a String uuid.
   */
  @Override
  Ref<Long, String> build(Long id, String uuid);

  String getUserRoleName();
  void setUserRoleName(String s);

  /**
   * Field configs are kept as a set, so callers needing a fixed order use getFieldCfgsOrdered.
   */
  Set<FieldCfg> getFieldCfgs();

  //field configs sorted with the given comparator
  List<FieldCfg> getFieldCfgsOrdered(Comparator<FieldCfg> comparator);

  void addAllFieldCfgs(Set<FieldCfg> fieldCfgs);

  void addFieldCfg(FieldCfg fieldCfg);

  void removeFieldCfg(FieldCfg fieldCfg);

  void removeAllFieldCfgs(Set<FieldCfg> fieldCfgs);

  void setDetailViewCfgs(List<DetailViewCfg> detailViewCfgs);

  void setId(Long recordTypeId);

  void setUuid(String uuid);

  void setName(String name);

  void setPluralName(String pluralName);

  void setDescription(String description);

  void setIsSystem(boolean isSystem);

  String getDataSrcExpr();

  void setDataSrcExpr(String dataSrcExpr);

  String getFacetsListExpr();

  void setFacetsListExpr(String facetsListExpr);

  String getDefaultFiltersExpr();

  void setDefaultFiltersExpr(String defaultFiltersExpr);

  List<Filter<TypedValue>> getDefaultFilters();

  @Override
  AuditInfo getAuditInfo();

  void setAuditInfo(AuditInfo auditInfo);

  void setSource(Ref source);

  void setUrlStub(String urlStub);

  void setDefaultSortInfo(SortInfo defaultSortInfo);

  void setRelatedActionCfgs(List<RelatedActionCfg> relatedActionCfgs);

  void setRoleMap(RoleMap roleMap);

  void discardRoleMap();

  /**
   * Returned as a LinkedHashSet, so iteration follows insertion order.
   */
  LinkedHashSet<Role> getRoles();

  void setListViewTemplateExpr(String listViewTemplateExpr);

  void setTitleExpr(String titleExpr);

  void setLayoutType(RecordLayoutConfig recordLayoutConfig);

  void setSecurity(short security);
}
