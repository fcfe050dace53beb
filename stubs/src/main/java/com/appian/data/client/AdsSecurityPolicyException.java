// Replacement for the data service client.
package com.appian.data.client;

import java.util.Map;

/** A table's security policy filter could not be applied; "table" names the table. */
public class AdsSecurityPolicyException extends AdsException {
  public AdsSecurityPolicyException(String code, String message, Map<String, ?> params) {
    super(code, message, params);
  }
}
