/*
 * Gives the expression contexts in which source filters are evaluated, either plain or with a
 * record type bound.
 */
package com.torneno.record.sources;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Provides the expression contexts in which record source (sync) filters are evaluated.
 */
public interface ProvidesRecordSourceFilterEvalContext {
  /**
   * The context without record type bindings.
   */
  AppianScriptContext getScriptContext();

  /** A context that also binds the given record type, so the filter can refer to it. */
  AppianScriptContext getAppianScriptContextWithRecordTypeBinding(SupportsReadOnlyReplicatedRecordType recordType);
}
