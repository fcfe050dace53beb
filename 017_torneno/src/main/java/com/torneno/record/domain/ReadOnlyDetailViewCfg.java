/*
 * Read-only view of a record type dashboard's id, expressions and url stub, without its related
 * actions.
 */
package com.torneno.record.domain;

/**
 * The read-only view of a record dashboard (detail view) config.
 */
public interface ReadOnlyDetailViewCfg {
  Long getId();

  String getNameExpr();

  String getUiExpr();

  String getVisibilityExpr();

  String getHeaderExpr();

  String getUrlStub();
}
