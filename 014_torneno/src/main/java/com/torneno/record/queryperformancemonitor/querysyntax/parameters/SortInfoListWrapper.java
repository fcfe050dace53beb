package com.torneno.record.queryperformancemonitor.querysyntax.parameters;

import com.torneno.type.cdt.value.SortInfo;

import java.util.List;

/**
 * Wrapper class that holds a list of SortInfo.
 * We use this instead of passing around a List&lt;SortInfo&gt; because that is not a unique type we can dispatch on.
 */
public record SortInfoListWrapper(List<SortInfo> sortInfoList) {
}
