package com.torneno.core.design;

/** A service that keeps the rule and data type references in its objects' expressions current. */
public interface UsesLatestVersionOfRulesAndDatatypes<T> {
  /** Converts the expressions of {@code object} from their stored form for reading. */
  void toLatestVersionForRead(T object);

  /** Converts the expressions of {@code object} to their stored form for writing. */
  void toLatestVersionForWrite(T object);
}
