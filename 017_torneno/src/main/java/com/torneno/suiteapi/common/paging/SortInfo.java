/*
 * One immutable, serializable sort key, made of a field name and a direction. Its QNAME is the one
 * defined by SortInfoConstants.
 */
package com.torneno.suiteapi.common.paging;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.namespace.QName;

import com.torneno.core.expr.portable.cdt.SortInfoConstants;

/**
 * Sorts by one field, ascending or descending.
 */
public class SortInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final QName QNAME = SortInfoConstants.QNAME;

  private final String field;
  private final boolean ascending;

  public SortInfo(String field, boolean ascending) {
    this.field = field;
    this.ascending = ascending;
  }

  public static SortInfo asc(String field) {
    // There is only an ascending helper. For descending, use the constructor with false.
    return new SortInfo(field, true);
  }

  public String getField() {
    return field;
  }

  public boolean isAscending() {
    return ascending;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SortInfo && ascending == ((SortInfo) o).ascending && Objects.equals(field, ((SortInfo) o).field);
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, ascending);
  }

  @Override
  public String toString() {
    // Prints "name asc" or "name desc". A null field prints as "null asc".
    return field + (ascending ? " asc" : " desc");
  }
}
