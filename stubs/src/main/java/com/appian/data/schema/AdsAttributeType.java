// Replacement for the data service client.
package com.appian.data.schema;

/** The storage types of legacy attributes, by type number. */
public enum AdsAttributeType {
  Boolean(1), Integer(2), Double(3), String(4), Date(5), Time(6), Timestamp(7), Expression(8);

  private final long typeNumber;

  AdsAttributeType(long typeNumber) {
    this.typeNumber = typeNumber;
  }

  public long getTypeNumber() {
    return typeNumber;
  }
}
