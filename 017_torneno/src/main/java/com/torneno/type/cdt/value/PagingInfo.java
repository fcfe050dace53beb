/*
 * Gives typed access to the fields of a PagingInfo value: a start index, a batch size and a list
 * of sort entries. Each getter and setter reads or writes one named field through the CdtValue
 * base, and getSort wraps each list item in a SortInfo.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PagingInfoConstants;
import java.util.List;
import javax.xml.namespace.QName;

/** Wraps a value of the PagingInfo data type. */
public class PagingInfo extends CdtValue {
  public static final QName QNAME = PagingInfoConstants.QNAME;

  public PagingInfo() {
    super(QNAME);
  }

  public PagingInfo(Value<?> value) {
    super(QNAME, value);
  }

  public PagingInfo(PagingInfo other) {
    super(other);
  }

  public Integer getStartIndex() {
    return getInteger("startIndex");
  }

  public void setStartIndex(Integer startIndex) {
    setInteger("startIndex", startIndex);
  }

  public Integer getBatchSize() {
    return getInteger("batchSize");
  }

  public void setBatchSize(Integer batchSize) {
    setInteger("batchSize", batchSize);
  }

  public List<SortInfo> getSort() {
    return getList("sort", SortInfo::new);
  }

  public void setSort(List<SortInfo> sort) {
    setList("sort", sort);
  }
}
