/*
 * Pairs an SQL string with a fixed snapshot of its parameters, so operations can be compared,
 * hashed and logged as values.
 */
package com.torneno.record.data.persist.rdbms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One SQL statement with its positional parameter values, in the order of the statement's '?'.
 */
public final class SqlOperation {
  private final String sql;
  private final List<Object> values;

  public SqlOperation(String sql) {
    this(sql, Collections.emptyList());
  }

  public SqlOperation(String sql, Collection<?> values) {
    // A null statement fails here with a NullPointerException naming sql.
    this.sql = Objects.requireNonNull(sql, "sql");
    // Copies the values before wrapping them, so later changes to the caller's collection do not
    // reach this operation; a null collection becomes an empty list.
    this.values = Collections.unmodifiableList(new ArrayList<>(values == null ? Collections.emptyList() : values));
  }

  public String getSql() {
    return sql;
  }

  public List<Object> getValues() {
    return values;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SqlOperation)) {
      return false;
    }
    SqlOperation that = (SqlOperation) o;
    // Parameter order counts, since the list order must match the placeholders.
    return sql.equals(that.sql) && values.equals(that.values);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sql, values);
  }

  @Override
  public String toString() {
    return sql + " " + values;
  }
}
