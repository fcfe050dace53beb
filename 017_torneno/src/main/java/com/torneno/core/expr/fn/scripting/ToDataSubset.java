/*
 * Pages an in-memory list. Both arguments are unwrapped from variants, the items are collected as
 * Values, and the paging record gives the start, batch size and sorts. A list of input positions
 * is sorted instead of the items, so each item on the page keeps its input index. The page data is
 * an array of Variants, or a typed list when strong typing is on and the page shares one type.
 */
package com.torneno.core.expr.fn.scripting;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.util.FluentRecord;
import com.torneno.suiteapi.common.paging.DataSubset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

/**
 * toDataSubset(data, pagingInfo): sorts a list of items (records or maps) by the paging info's
 * sorts, takes the page from its 1-based start index and batch size (-1 for all), and returns a
 * DataSubset whose identifiers are the 1-based positions of the page's items in the input.
 */
public final class ToDataSubset {
  private ToDataSubset() {
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Value<?> toDataSubset(Value<?>[] args, Session session, Supplier<Boolean> isStronglyTyped) {
    // Exactly two arguments are required; any other count throws ParameterCountException.
    ParameterCountException.checkBackwardsCompatible(args, 2, 2);
    Value<?> list = Devariant.devariant(args[0]);
    List<Value<?>> items = new ArrayList<>();
    // Null data, or data whose Java value is not an array, gives no items, a total count of 0 and
    // an empty page.
    if (list != null && !list.isNull() && list.getValue() instanceof Object[]) {
      // The items of an array held by a value that is not a list type are treated as variants.
      Type<?> itemType = list.getType().isListType() ? list.getType().typeOf() : Type.VARIANT;
      for (Object o : (Object[]) list.getValue()) {
        // Raw Java items are wrapped in the item type so that every item is a Value, and each is
        // then unwrapped from any variant.
        items.add(Devariant.devariant(o instanceof Value ? (Value<?>) o : new Value(itemType, o)));
      }
    }
    // After unwrapping, the paging argument must hold a Record; any other value fails the cast.
    Record paging = (Record) Devariant.devariant(args[1]).getValue();
    // A missing start index reads as 1, a missing batch size as -1 (all items) and a missing sort
    // as no sorts.
    int start = paging.isNull("startIndex") ? 1 : ((Number) paging.get("startIndex")).intValue();
    int batch = paging.isNull("batchSize") ? -1 : ((Number) paging.get("batchSize")).intValue();
    Object[] sorts = paging.isNull("sort") ? new Object[0] : (Object[]) paging.get("sort");

    // Positions are sorted rather than items so that each page entry can report where it stood in
    // the input.
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }
    // Starts from a comparator that calls everything equal. With no sorts, List.sort, which is
    // stable, keeps the input order; each sort then breaks the ties left by the ones before it.
    Comparator<Integer> cmp = (a, b) -> 0;
    for (Object s : sorts) {
      Record sort = (Record) s;
      String field = (String) sort.get("field");
      Object asc = sort.get("ascending");
      // Ascending is the default: null, true or the integer 1 sort up; anything else, such as
      // false or 0, sorts down.
      boolean ascending = asc == null || Boolean.TRUE.equals(asc) || Integer.valueOf(1).equals(asc);
      Comparator<Integer> byField = (a, b) -> compare(field(items.get(a), field), field(items.get(b), field));
      cmp = cmp.thenComparing(ascending ? byField : byField.reversed());
    }
    order.sort(cmp);

    // With start 3, batch 2 and 10 items, the range is 2 to 4, giving the third and fourth sorted
    // items. A start of 0 or less clamps to the first item, and a start past the end gives an
    // empty page.
    int from = Math.max(0, start - 1);
    int to = batch < 0 ? order.size() : Math.min(order.size(), from + batch);
    List<Variant> data = new ArrayList<>();
    List<Variant> identifiers = new ArrayList<>();
    for (int i = from; i < to; i++) {
      data.add(new Variant(items.get(order.get(i))));
      // The identifier is the input position plus one: the first input item is 1 wherever the sort
      // puts it.
      identifiers.add(new Variant(Type.INTEGER.valueOf(order.get(i) + 1)));
    }
    Object pageData = data.toArray(new Variant[0]);
    // A typed list is built only when the flag is on, the page is not empty and every item has the
    // first item's type; otherwise the data stays an array of Variants.
    if (Boolean.TRUE.equals(isStronglyTyped.get()) && !data.isEmpty()
        && data.stream().allMatch(v -> v.getType().equals(data.get(0).getType()))) {
      Type itemType = data.get(0).getType();
      // The array is of the item type's storage class, for example Record[], so the list value is
      // not an Object[].
      Object[] typed = (Object[]) java.lang.reflect.Array.newInstance(itemType.getStorageClass(), data.size());
      for (int i = 0; i < typed.length; i++) {
        typed[i] = data.get(i).getValue();
      }
      pageData = itemType.listOf().valueOf(typed);
    }
    // The result repeats start and batch as read (with their defaults applied) and the sorts as
    // given; totalCount counts every input item, not just the page.
    Type<?> dataSubsetType = Type.getType(DataSubset.QNAME);
    Record result = FluentRecord.create(dataSubsetType)
        .put("startIndex", start)
        .put("batchSize", batch)
        .put("sort", sorts)
        .put("totalCount", items.size())
        .put("data", pageData)
        .put("identifiers", identifiers.toArray(new Variant[0]))
        .toRecord();
    return ((Type) dataSubsetType).valueOf(result);
  }

  /**
   * Reads a field from a FieldAddressable or ImmutableDictionary item, unwrapping any variant;
   * other items and missing fields give null.
   */
  private static Object field(Value<?> item, String field) {
    Object o = item == null ? null : item.getValue();
    Value<?> v = o instanceof FieldAddressable ? ((FieldAddressable) o).getValue(field)
        : o instanceof ImmutableDictionary ? ((ImmutableDictionary) o).getValue(field) : null;
    v = Devariant.devariant(v);
    return v == null ? null : v.getValue();
  }

  /** Nulls sort first; values of one kind by their natural order, others by their text. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compare(Object a, Object b) {
    if (a == null || b == null) {
      // Nulls sort before everything: compare(null, 5) is -1, and two nulls are equal.
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    if (a instanceof Number && b instanceof Number) {
      // Numbers of any Java class compare by their double value, so Integer 2 sorts before Double
      // 2.5.
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    // Comparables of the same class, such as two Strings, use their natural order.
    if (a instanceof Comparable && a.getClass() == b.getClass()) {
      return ((Comparable) a).compareTo(b);
    }
    // Any other mix falls back to text order: Integer 10 against String "9" compares "10" with
    // "9", so 10 sorts first.
    return String.valueOf(a).compareTo(String.valueOf(b));
  }
}
