package com.torneno.record.data;

/**
 * Constants for the special ADS error codes, kept in a single place.
 */
public final class AdsSpecialErrorCodes {
  /**
   * Error codes thrown by ADS that specifically indicate a query failed because the table it was targeting was missing
   */
  public static final String TABLE_DOES_NOT_EXIST_ERROR_CODE = "APNX-3-1000-03D";

  /**
   * Error code thrown by ADS that specifically indicates a branch into another TX failed because of a TX timeout
   */
  public static final String BRANCH_TIMEOUT_ERROR_CODE = "APNX-3-1000-06A";

  /**
   * Error code thrown by ADS when it attempts to branch into another TX but the primary keys for the table being branched have not yet
   * been generated.
   */
  public static final String PRIMARY_KEYS_DONT_EXIST_ERROR_CODE = "APNX-3-1000-046";

  /**
   * The private constructor on a final class means this type only holds constants; no instance or
   * subclass can be created.
   */
  private AdsSpecialErrorCodes() {
    // Not instantiated
  }
}
