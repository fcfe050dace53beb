// Replacement for the data service client.
package com.appian.data.migration;

import java.util.List;

/** The versions a schema run applied, or why it stopped. */
public final class SchemaResult {
  private final String version;
  private final List<String> applied;
  private final RuntimeException exception;

  public SchemaResult(String version, List<String> applied, RuntimeException exception) {
    this.version = version;
    this.applied = List.copyOf(applied);
    this.exception = exception;
  }

  public String getVersion() {
    return version;
  }

  public List<String> getApplied() {
    return applied;
  }

  public RuntimeException getException() {
    return exception;
  }

  public boolean isSuccess() {
    return exception == null;
  }

  /** This result, or its exception thrown. */
  public SchemaResult throwIfException() {
    if (exception != null) {
      throw exception;
    }
    return this;
  }
}
