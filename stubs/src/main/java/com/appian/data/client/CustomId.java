// Replacement for the data service client.
package com.appian.data.client;

/** Names an entity by the value of one of its attributes. */
public final class CustomId {
  private final AttrValue attrValue;

  private CustomId(AttrValue attrValue) {
    this.attrValue = attrValue;
  }

  public static CustomId of(AttrValue attrValue) {
    return new CustomId(attrValue);
  }

  public AttrValue getAttrValue() {
    return attrValue;
  }
}
