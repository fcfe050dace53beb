/*
 * Abstract exception for records smart service failures; it passes no error code, and subclasses
 * give a message for each locale.
 */
package com.torneno.record.service;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Locale;

public abstract class RecordsSmartServiceException extends AppianException {

  public RecordsSmartServiceException(Throwable cause) {
    super((ErrorCode) null, cause);
  }

  public abstract String getUserMessage(Locale locale);
}
