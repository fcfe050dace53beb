// Replacement for the data service client.
package com.appian.data.client;

/** An attribute and a value of it. */
public final class AttrValue {
  private final Object attr;
  private final Object value;

  public AttrValue(Object attr, Object value) {
    this.attr = attr;
    this.value = value;
  }

  public Object getAttr() {
    return attr;
  }

  public Object getValue() {
    return value;
  }
}
