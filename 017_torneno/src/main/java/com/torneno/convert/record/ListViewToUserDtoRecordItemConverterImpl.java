/*
 * Pairs the given opaque record id with the title of the list view item in an ordered two-entry
 * map.
 */
package com.torneno.convert.record;

import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.system.ListViewItem;

/** The record's opaque id and the title of its list view item. */
public class ListViewToUserDtoRecordItemConverterImpl implements ListViewToUserDtoRecordItemConverter {
  private final TypeService typeService;

  public ListViewToUserDtoRecordItemConverterImpl(TypeService typeService) {
    this.typeService = typeService;
  }

  @Override
  public Map<String, Object> convert(String opaqueRecordId, ListViewItem listViewItem) {
    Map<String, Object> dto = new LinkedHashMap<>();
    dto.put("id", opaqueRecordId);
    // A missing list view item still gives an entry, with its id and a null title.
    dto.put("title", listViewItem == null ? null : listViewItem.getTitle());
    return dto;
  }
}
