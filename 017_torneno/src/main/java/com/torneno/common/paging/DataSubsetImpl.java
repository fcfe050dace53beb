/*
 * Turns a core expression value of the DataSubset type into a TypedValueDataSubset. It wraps the
 * value as a CdtValue so that its fields can be read by name. It then converts the sort entries to
 * the paging SortInfo type and replaces missing integers with 0. Each data and identifier item
 * becomes a typed value cast to its own instance type.
 */
package com.torneno.common.paging;

import java.util.ArrayList;
import java.util.List;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.value.CdtValue;

/**
 * Reads a value of the DataSubset data type, as an expression returns it, into a
 * {@link TypedValueDataSubset}.
 */
public final class DataSubsetImpl extends CdtValue {
  private static final long serialVersionUID = 1L;

  private DataSubsetImpl(Value<?> value) {
    super(DataSubset.QNAME, value);
  }

  /** The page held by the value; its data and identifiers become typed values cast by the type service. */
  public static TypedValueDataSubset fromCoreValue(Value<?> value, ExtendedTypeService typeService) {
    // This instance exists only to read fields from the value. It is not returned.
    DataSubsetImpl d = new DataSubsetImpl(value);
    List<SortInfo> sort = new ArrayList<>();
    // Each sort entry keeps only its field and direction.
    for (com.torneno.type.cdt.value.SortInfo s : d.getList("sort", com.torneno.type.cdt.value.SortInfo::new)) {
      sort.add(new SortInfo(s.getField(), s.isAscending()));
    }
    // A missing startIndex, batchSize or totalCount is read as null and becomes 0.
    return new TypedValueDataSubset(intOf(d.getInteger("startIndex")), intOf(d.getInteger("batchSize")), sort,
        intOf(d.getInteger("totalCount")), typedValues(d.getList("data"), typeService),
        typedValues(d.getList("identifiers"), typeService));
  }

  private static int intOf(Integer i) {
    return i == null ? 0 : i;
  }

  private static List<TypedValue> typedValues(List<Value<?>> values, ExtendedTypeService typeService) {
    List<TypedValue> out = new ArrayList<>(values.size());
    for (Value<?> v : values) {
      // Each item is first converted to a typed value. It is then cast through the type service to
      // the type it already reports, so the result matches that service's representation.
      TypedValue tv = API.valueToTypedValue(v);
      out.add(typeService.cast(tv.getInstanceType(), tv));
    }
    return out;
  }
}
