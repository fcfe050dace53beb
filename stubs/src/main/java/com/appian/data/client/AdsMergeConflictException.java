// Replacement for the data service client.
package com.appian.data.client;

import java.util.Map;

/** A branch merge met a concurrent change of the same rows; "entityIds" names them. */
public class AdsMergeConflictException extends AdsException {
  public AdsMergeConflictException(String code, String message, Map<String, ?> params) {
    super(code, message, params);
  }
}
