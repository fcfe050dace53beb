package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchPagingInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

/**
 * Holds result rows, their record identifiers, and the paging info that describes the page.
 */
public record SearchDataSubset(List<TypedValue> data, List<TypedValue> identifiers, SearchPagingInfo searchPagingInfo) {
}
