// Replacement for the data service client.
package com.appian.data.client;

import java.util.Map;

/** A request named something that does not exist or is not allowed (table, column, branch). */
public class AdsUserInputException extends AdsException {
  public AdsUserInputException(String code, String message, Map<String, ?> params) {
    super(code, message, params);
  }
}
