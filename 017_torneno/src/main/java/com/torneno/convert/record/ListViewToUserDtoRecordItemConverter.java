/*
 * Contract for building the map that one record shows in a user's record list.
 */
package com.torneno.convert.record;

import java.util.Map;

import com.torneno.type.system.ListViewItem;

/** Converts one record's list view item to the record item a user sees in a record list. */
public interface ListViewToUserDtoRecordItemConverter {
  Map<String, Object> convert(String opaqueRecordId, ListViewItem listViewItem);
}
