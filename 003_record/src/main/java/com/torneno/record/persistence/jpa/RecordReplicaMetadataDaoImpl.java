/*
 * Stores and removes replica metadata entities through the Hibernate-based generic DAO, finding
 * each entry by its record type uuid property. Deleting by uuid first looks the entry up, then
 * deletes it by id. Bulk deletion keeps only entries whose uuid belongs to a known system record
 * type.
 */
package com.torneno.record.persistence.jpa;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.KnownRecordType;
import com.torneno.record.domain.RecordReplicaMetadata;
import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.record.persistence.RecordReplicaMetadataDao;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;

public class RecordReplicaMetadataDaoImpl extends GenericDaoHbImpl<ReplicaMetadata, Long>
        implements RecordReplicaMetadataDao {

    private static final String PROP_RECORD_TYPE_UUID = "recordTypeUuid";
    /**
     * Built once at class load from every KnownRecordType value; deleteAllNonSystem keeps an entry
     * only if its uuid appears in this list.
     */
    private static final List<String> SYSTEM_RECORD_TYPE_UUIDS = Arrays.stream(KnownRecordType.values())
            .map(KnownRecordType::getUuid)
            .collect(Collectors.toList());

    public RecordReplicaMetadataDaoImpl(DaoContext daoContext) {
        super(daoContext);
    }

    @Override
    public ReplicaMetadata getByRecordTypeUuid(String recordTypeUuid) {
        // A null uuid returns null without querying, so deleteByRecordTypeUuid(null) does nothing.
        if (recordTypeUuid == null) {
            return null;
        }
        return super.getUniqueResultByProperty(PROP_RECORD_TYPE_UUID, recordTypeUuid);
    }

    @Override
    public void deleteByRecordTypeUuid(String recordTypeUuid) {
        ReplicaMetadata replicaMetadata = getByRecordTypeUuid(recordTypeUuid);
        // If no entry matches the uuid, nothing is deleted and no error is raised.
        if (replicaMetadata != null) {
            delete(replicaMetadata.getId());
        }
    }

    // Deletes every entry whose record type is not a known system record type, one by one through the session
    @Override
    public void deleteAllNonSystem() {
        final Session session = getSession();
        final List<ReplicaMetadata> all = getAll();
        for (ReplicaMetadata recordReplicaMetadata : all) {
            if (!SYSTEM_RECORD_TYPE_UUIDS.contains(recordReplicaMetadata.getRecordTypeUuid())) {
                session.delete(recordReplicaMetadata);
            }
        }
        // Sends the queued deletes to the database before the method returns, rather than waiting
        // for the session to flush on its own.
        session.flush();
    }

    /**
     * Returns the concrete RecordReplicaMetadata class even though the DAO is typed on the
     * ReplicaMetadata interface.
     */
    public Class<RecordReplicaMetadata> getEntityClass() {
        return RecordReplicaMetadata.class;
    }
}
