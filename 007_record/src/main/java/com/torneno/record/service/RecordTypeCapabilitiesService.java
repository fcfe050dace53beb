package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.type.refs.RecordsDataFabricUnsyncedDataType;
import com.torneno.type.refs.RecordsReplicaDataType;

public final class RecordTypeCapabilitiesService {

    private RecordTypeCapabilitiesService(){
    }

    /**
     * Check if the record type's source type is Data Fabric.
     *
     * @param definition                            a record type entity, {@link SupportsReadOnlyReplicatedRecordType}
     * @return true if the record type is Data Fabric; otherwise false
     */
    public static boolean isDataFabric(SupportsReadOnlyReplicatedRecordType definition) {
        // Replica-enabled types count as Data Fabric too, so this is true whenever
        // isReplicaEnabled is. A null definition throws NullPointerException.
        return isReplicaEnabled(definition) || RecordsDataFabricUnsyncedDataType.QNAME.equals(definition.getSourceType());
    }

    /**
     * Check if the record type's source type is Replica.
     *
     * @param definition                            a record type entity, {@link SupportsReadOnlyReplicatedRecordType}
     * @return true if the record type is Replica-enabled; otherwise false
     */
    public static boolean isReplicaEnabled(SupportsReadOnlyReplicatedRecordType definition){
        // QNAME is on the left of equals, so a null source type gives false instead of throwing.
        return RecordsReplicaDataType.QNAME.equals(definition.getSourceType());
    }
}
