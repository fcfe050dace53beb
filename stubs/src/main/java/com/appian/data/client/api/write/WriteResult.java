// Replacement for the data service client.
package com.appian.data.client.api.write;

import com.appian.data.client.TxResult;
import java.util.Map;

/** The result of a TxData write. */
public class WriteResult extends TxResult {
  public WriteResult(Map<String, Object> result) {
    super(result);
  }
}
