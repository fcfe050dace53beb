// Replacement for the data service client.
package com.appian.data.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base error of the in-memory data service. It
 * carries an error code and an info map whose "params" entry holds the error's parameters.
 */
public class AdsException extends RuntimeException {
  private final String code;
  private final Map<String, Object> info;

  public AdsException(String code, String message, Map<String, ?> params) {
    super(code + ": " + message);
    this.code = code;
    Map<String, Object> p = params == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(params));
    this.info = Map.of("code", code, "params", p);
  }

  public String getCode() {
    return code;
  }

  public Map<String, Object> getInfo() {
    return info;
  }

  /** The named error parameter; throws IllegalArgumentException when the error has none. */
  public Object getParam(String name) {
    Map<?, ?> params = (Map<?, ?>) info.get("params");
    if (!params.containsKey(name)) {
      throw new IllegalArgumentException("No parameter " + name + " on " + code);
    }
    return params.get(name);
  }
}
