/*
 * Supplies the set of primary key values that the bulk load joins by.
 */
package com.torneno.record.data.recordloaders.ads.loader;

import java.util.Set;

public interface ProvidesIdsForBulkLoad {

  Set<Object> getPksToJoinBy();

}
