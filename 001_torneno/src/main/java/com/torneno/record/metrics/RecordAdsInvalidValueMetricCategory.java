package com.torneno.record.metrics;

/** Valid subcategories of the record ADS invalid value metrics name */
public enum RecordAdsInvalidValueMetricCategory {
  /**
   * Keys must match the ValidationInfoException error keys in the validation json. Renaming one
   * breaks that match.
   */
  DATE_MIN("date.min"), // the date that was too low
  DATE_MAX("date.max"), // the date that was too high
  DATE_AND_TIME_MIN("dateAndTime.min"), // the datetime that was too low
  DATE_AND_TIME_MAX("dateAndTime.max"), // the datetime that was too high
  /**
   * Integers have only a lower-bound category, with no integer.max.
   */
  INTEGER_MIN("integer.min"); // the integer that was too low

  private final String categoryKey;

  /**
   * @param categoryKey the ValidationInfoException error key declared in the validation json
   */
  private RecordAdsInvalidValueMetricCategory(final String categoryKey) {
    this.categoryKey = categoryKey;
  }

  /** @return the category key */
  public String getCategoryKey() {
    return this.categoryKey;
  }
}
