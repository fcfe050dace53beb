/*
 * Runtime exception raised for an invalid list view expression; it carries the record type name
 * and id as the error code's parameters.
 */
package com.torneno.record.data;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class SourceDataExpressionInvalidType extends AppianRuntimeException {
  public SourceDataExpressionInvalidType(String recordTypeName, Long recordTypeId) {
          super(ErrorCode.RECORD_INVALID_LIST_VIEW_EXPRESSION, new Object[]{recordTypeName, recordTypeId});
  }
}
