/*
 * Adds the context expression that a related action passes to its process.
 */
package com.torneno.record.domain;

/**
 * The read-only view of a related action: an action on one record, whose process gets the
 * record's context.
 */
public interface ReadOnlyRelatedAction extends ReadOnlyRecordAction {
  String getContextExpr();
}
