/*
 * Holds what a keyset-paged read needs to resume: the sort, which may be one field or several, and
 * the sort values of the last row returned. Preview reads add a start index and batch size. The
 * sort and the last-seen values are fixed at construction. The start index and batch size are set
 * afterwards and may stay null. Equality and hashing cover all four, so two cursors match only
 * when they resume at the same position with the same preview window.
 */
package com.torneno.record.data.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keyset paging cursor for sequential reads: the sort in use and the sort values of the last row
 * read, from which the next page starts. Preview reads also carry a start index and batch size.
 *
 * @param <S> the sort, a {@link SingleFieldSort} or {@link MultiFieldSort}
 */
public class PagingCursor<S> implements Cursor {
  private final S sort;
  private final List<Object> lastSeenSortValues;
  /**
   * Null until set, and mutable; because hashCode includes it, changing it or batchSize after the
   * cursor is put in a hash-based collection makes the cursor unfindable there.
   */
  private Integer startIndex;
  private Integer batchSize;

  public PagingCursor(S sort, List<Object> lastSeenSortValues) {
    this.sort = sort;
    // A null list becomes empty, meaning the read starts from the beginning. A non-null list is
    // kept as given, not copied, so later changes by the caller show through and alter equality
    // and hash.
    this.lastSeenSortValues = lastSeenSortValues == null ? Collections.emptyList() : lastSeenSortValues;
  }

  public S getSort() {
    return sort;
  }

  /** Sort values of the last row read, in sort order; empty when reading from the start. */
  public List<Object> getLastSeenSortValues() {
    return lastSeenSortValues;
  }

  public Integer getStartIndex() {
    return startIndex;
  }

  public void setStartIndex(Integer startIndex) {
    this.startIndex = startIndex;
  }

  public Integer getBatchSize() {
    return batchSize;
  }

  public void setBatchSize(Integer batchSize) {
    this.batchSize = batchSize;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PagingCursor)) {
      return false;
    }
    PagingCursor<?> that = (PagingCursor<?>) o;
    return Objects.equals(sort, that.sort) && lastSeenSortValues.equals(that.lastSeenSortValues)
        && Objects.equals(startIndex, that.startIndex) && Objects.equals(batchSize, that.batchSize);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sort, lastSeenSortValues, startIndex, batchSize);
  }

  @Override
  public String toString() {
    return "PagingCursor[sort=" + sort + ", lastSeen=" + lastSeenSortValues + ", startIndex=" + startIndex
        + ", batchSize=" + batchSize + "]";
  }

  /** Sort on one field. */
  public static final class SingleFieldSort {
    /** Where null values go; DEFAULT leaves it to the database. */
    public enum NULL_SORT_DIRECTION { DEFAULT, NULLS_FIRST, NULLS_LAST }

    private final String fieldName;
    private final boolean ascending;
    private final NULL_SORT_DIRECTION nullSortDirection;

    public SingleFieldSort(String fieldName, boolean ascending) {
      this(fieldName, ascending, NULL_SORT_DIRECTION.DEFAULT);
    }

    public SingleFieldSort(String fieldName, boolean ascending, NULL_SORT_DIRECTION nullSortDirection) {
      this.fieldName = Objects.requireNonNull(fieldName, "fieldName");
      this.ascending = ascending;
      // A null direction is treated as DEFAULT, so equality, hashing and toString never see null
      // here.
      this.nullSortDirection = nullSortDirection == null ? NULL_SORT_DIRECTION.DEFAULT : nullSortDirection;
    }

    public String getFieldName() {
      return fieldName;
    }

    public boolean isAscending() {
      return ascending;
    }

    public NULL_SORT_DIRECTION getNullSortDirection() {
      return nullSortDirection;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof SingleFieldSort)) {
        return false;
      }
      SingleFieldSort that = (SingleFieldSort) o;
      return ascending == that.ascending && fieldName.equals(that.fieldName) && nullSortDirection == that.nullSortDirection;
    }

    @Override
    public int hashCode() {
      return Objects.hash(fieldName, ascending, nullSortDirection);
    }

    @Override
    public String toString() {
      // Example: field "name" descending with NULLS_LAST prints "name DESC NULLS_LAST". With
      // DEFAULT the suffix is left off, giving "name DESC".
      return fieldName + (ascending ? " ASC" : " DESC") + (nullSortDirection == NULL_SORT_DIRECTION.DEFAULT ? "" : " " + nullSortDirection);
    }
  }

  /** Sort on several fields, the first one primary. */
  public static final class MultiFieldSort {
    private final List<SingleFieldSort> sorts;

    public MultiFieldSort(List<SingleFieldSort> sorts) {
      // Copies the list, so later changes to the argument do not alter the sort; a null list makes
      // the ArrayList copy throw a NullPointerException.
      this.sorts = Collections.unmodifiableList(new ArrayList<>(sorts));
    }

    /** One sort per entry (field name to ascending), in the map's iteration order, all with the given null placement. */
    public MultiFieldSort(Map<String, Boolean> fieldsAndDirection, SingleFieldSort.NULL_SORT_DIRECTION nullSortDirection) {
      List<SingleFieldSort> list = new ArrayList<>(fieldsAndDirection.size());
      // Only Boolean.TRUE counts as ascending, so a null or FALSE value gives descending. Order
      // follows the map's iteration order, e.g. a LinkedHashMap {a=true, b=null} gives [a ASC, b
      // DESC]; a HashMap gives no dependable primary field.
      fieldsAndDirection.forEach((field, asc) -> list.add(new SingleFieldSort(field, Boolean.TRUE.equals(asc), nullSortDirection)));
      this.sorts = Collections.unmodifiableList(list);
    }

    public List<SingleFieldSort> getSorts() {
      return sorts;
    }

    @Override
    public boolean equals(Object o) {
      // The same fields in a different order make a different sort, since list equality is
      // order-sensitive.
      return this == o || (o instanceof MultiFieldSort && sorts.equals(((MultiFieldSort) o).sorts));
    }

    @Override
    public int hashCode() {
      return sorts.hashCode();
    }

    @Override
    public String toString() {
      return sorts.toString();
    }
  }
}
