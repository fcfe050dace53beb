package com.torneno.type.refs;

/** The source reference of a record type whose data is synced into the replica. */
public interface RecordsReplicaRef extends Ref<Long, String> {
}
