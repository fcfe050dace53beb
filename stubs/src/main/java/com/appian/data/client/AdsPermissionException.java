// Replacement for the data service client.
package com.appian.data.client;

import java.util.Map;

/** The current groups may not do the request. */
public class AdsPermissionException extends AdsException {
  public AdsPermissionException(String code, String message, Map<String, ?> params) {
    super(code, message, params);
  }
}
