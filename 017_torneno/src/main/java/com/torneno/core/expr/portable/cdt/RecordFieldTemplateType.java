/*
 * Pairs each template type with its lower-case text value and parses text back into a constant.
 */
package com.torneno.core.expr.portable.cdt;

/** The template that a custom record field was made from. */
public enum RecordFieldTemplateType {
  SIMPLE("simple"), CONDITION("condition"), AGGREGATION("aggregation"), CUSTOM("custom");

  private final String value;

  RecordFieldTemplateType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /** The constant of that value (or constant name), ignoring case. */
  public static RecordFieldTemplateType fromValue(String value) {
    for (RecordFieldTemplateType c : values()) {
      // Here each value differs from its constant name only in case, so "custom", "CUSTOM" and
      // "Custom" all give CUSTOM. Null and unknown text throw.
      if (c.value.equalsIgnoreCase(value) || c.name().equalsIgnoreCase(value)) {
        return c;
      }
    }
    throw new IllegalArgumentException("No RecordFieldTemplateType for " + value);
  }
}
