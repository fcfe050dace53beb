/*
 * Contract for evaluating a record's main UI and header UI into TypedValue results, from a given
 * UI config or, for the header, without one. It also has a hook that hands logging data to the
 * sail-xray logger.
 */
package com.torneno.record.ui;

import com.torneno.common.monitoring.SailXrayLoggingData;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.cdt.UiConfigLike;

public interface RecordUiBuilder {
  TypedValue getUI(UiConfigLike uiConfig) throws InvalidTypeException, ScriptException;

  TypedValue getHeaderUI() throws InvalidTypeException, ScriptException;

  TypedValue getHeaderUI(UiConfigLike uiConfig) throws InvalidTypeException, ScriptException;
  
  /**
   * Interface method to pass log to sail-xray logger
   * @param sailXrayLoggingData
   */
  void identifyToSailXrayLogger(SailXrayLoggingData sailXrayLoggingData);
}
