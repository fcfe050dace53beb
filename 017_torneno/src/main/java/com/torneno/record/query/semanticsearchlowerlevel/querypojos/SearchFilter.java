package com.torneno.record.query.semanticsearchlowerlevel.querypojos;

import com.torneno.common.query.FilterOperator;
import com.torneno.core.expr.portable.Value;

/**
 * One filter of a search query: a field (uuid, relationship path or search result reference), an
 * operator and the value to compare with (null for operators that take none).
 */
public record SearchFilter(String field, FilterOperator operator, Value<?> value) implements SearchCriteria {
}
