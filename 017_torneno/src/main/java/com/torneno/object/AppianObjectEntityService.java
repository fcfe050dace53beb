package com.torneno.object;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import java.util.List;
import java.util.Set;

/**
 * An entity service for design objects, which are addressed by uuid.
 */
public interface AppianObjectEntityService {
  /**
   * The named properties of the objects with the given uuids, one page of them.
   */
  PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames);
}
