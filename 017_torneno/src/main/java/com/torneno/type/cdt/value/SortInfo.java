/*
 * Gives typed access to a SortInfo value: the field to sort by and whether the order is ascending,
 * each read and written by name through the CdtValue base.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.SortInfoConstants;
import javax.xml.namespace.QName;

/** Wraps a value of the SortInfo data type. */
public class SortInfo extends CdtValue {
  public static final QName QNAME = SortInfoConstants.QNAME;

  public SortInfo() {
    super(QNAME);
  }

  public SortInfo(Value<?> value) {
    super(QNAME, value);
  }

  public SortInfo(SortInfo other) {
    super(other);
  }

  public String getField() {
    return getString("field");
  }

  public void setField(String field) {
    setString("field", field);
  }

  public boolean isAscending() {
    // A missing or null flag reads as false, which means a descending sort.
    return Boolean.TRUE.equals(getBoolean("ascending"));
  }

  public void setAscending(boolean ascending) {
    setBoolean("ascending", ascending);
  }
}
