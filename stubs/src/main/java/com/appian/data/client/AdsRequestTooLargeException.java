// Replacement for the data service client.
package com.appian.data.client;

import java.util.Map;

/** A write was larger than the service takes. */
public class AdsRequestTooLargeException extends AdsException {
  /** Size of the request against the size limit. */
  public static final String TOO_LARGE = "APNX-3-1300-00A";
  /** More rows in one request than the row limit. */
  public static final String TOO_MANY_ROWS = "APNX-3-1300-00B";
  private final long requestSize;
  private final long requestSizeLimit;

  public AdsRequestTooLargeException(String code, long requestSize, long requestSizeLimit) {
    super(code, "request too large", Map.of("size", requestSize, "limit", requestSizeLimit));
    this.requestSize = requestSize;
    this.requestSizeLimit = requestSizeLimit;
  }

  public static boolean matches(String code) {
    return TOO_LARGE.equals(code) || TOO_MANY_ROWS.equals(code);
  }

  public long getRequestSize() {
    return requestSize;
  }

  public long getRequestSizeLimit() {
    return requestSizeLimit;
  }
}
