package com.torneno.type.refs;

/** The source reference of a record type read from the data service without syncing. */
public interface RecordsDataFabricUnsyncedRef extends Ref<Long, String> {
}
