/*
 * Pairs an error code with the arguments that go with it.
 */
package com.torneno.record.replicaloadevent;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public interface ErrorCodeWithArgs {
  ErrorCode getErrorCode();
  Object[] getArguments();
}
