package com.torneno.record.service.mutate;

import com.torneno.record.data.persist.RecordDataDelete;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.RecordUpdateServiceResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Write operations use the sourceKey that's found with the matching record type and source row, and adds a replicated row for any data written directly to the source.
 */
public interface RecordWriteService {
    /**
     * Upserts and deletes go in one call, and parent record types are looked up by source key. The
     * metrics object is filled in as a side effect, and the result may be empty.
     */
    Optional<RecordUpdateServiceResult> writeRecords(
            List<RecordDataUpsert> recordUpserts,
            List<RecordDataDelete> recordDeletes,
            Map<String, SupportsReadOnlyReplicatedRecordType> parentRecordTypesBySourceKey,
            RecordWriteContext ctx,
            MutableMetrics metrics
    );
}
