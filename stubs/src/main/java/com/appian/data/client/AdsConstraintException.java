// Replacement for the data service client.
package com.appian.data.client;

import java.util.Map;

/** A write broke a table constraint (primary or unique key, size, type). */
public class AdsConstraintException extends AdsException {
  public AdsConstraintException(String code, String message, Map<String, ?> params) {
    super(code, message, params);
  }
}
