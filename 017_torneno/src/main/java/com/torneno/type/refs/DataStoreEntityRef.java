package com.torneno.type.refs;

/** A reference to an entity of a data store. Its uuid is "dataStoreUuid@entityUuid". */
public interface DataStoreEntityRef extends Ref<Long, String> {
}
