package com.torneno.record.domain;

import com.torneno.security.acl.RoleMap;
import com.torneno.suiteapi.common.paging.SortInfo;

/**
 * An interface type that is a subset of the full {@link RecordType}.
 *
 * Note: this does not extend {@link RecordTypeTemplate}.
 */
public interface RecordTypeSummary extends RecordTypeDescriptor {

  /**
   * Apart from the opaque id, this interface exposes only getters.
   */
  String getListViewTemplateExpr();

  String getTitleExpr();

  RecordLayoutConfig getLayoutType();

  SortInfo getDefaultSortInfo();

  RoleMap getRoleMap();

  short getSecurity();

  /** Gets the ID that should be exposed to users */
  String getOpaqueId();

  /** Sets the ID that should be exposed to users */
  void setOpaqueId(String opaqueId);
}
