/*
 * Read-only view of a configured record action's id, uuid, target process model and visibility
 * expression.
 */
package com.torneno.record.domain;

/**
 * The read-only view of an action configured on a record type (a record list action or a related
 * action).
 */
public interface ReadOnlyRecordAction {
  Long getId();

  String getUuid();

  /** The uuid of the process model that the action starts. */
  String getTargetUuid();

  String getVisibilityExpr();
}
