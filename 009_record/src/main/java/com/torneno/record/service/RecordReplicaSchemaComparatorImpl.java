/*
 * Decides whether a record type's replicated data still fits its stored definition, and whether a
 * saved change needs the replica rebuilt. The one-argument check loads the persisted type by id
 * through the lazily injected lookup. The two-argument check then compares source settings,
 * followed by each field that is not a query-time custom field, matched by uuid.
 * validateReplicaSchemaIsCurrent turns a false result into DataModelChangedException, and
 * requiresFreshReplicaBuild compares a type with its previous version.
 */
package com.torneno.record.service;

import com.torneno.core.expr.portable.string.Strings;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.datasync.error.DataModelChangedException;
import com.torneno.record.domain.SupportsReplicatedRecordType;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSource;
import com.torneno.record.sources.RecordSourceField;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class RecordReplicaSchemaComparatorImpl implements RecordReplicaSchemaComparator {

    private ReplicatedRecordTypeLookup replicatedRecordTypeLookup;

    @Autowired
    @Lazy
    public void setReplicatedRecordTypeLookup(ReplicatedRecordTypeLookup replicatedRecordTypeLookup) {
        this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
    }

    @Override
    public boolean isReplicaSchemaCurrent(SupportsReplicatedRecordType recordType)
        throws InsufficientPrivilegesException {

        // Checked before the lookup, so types without a replica or source skip the load.
        if ((!recordType.getIsReplicaEnabled()) || recordType.getSourceConfiguration() == null) {
            return false;
        }
        SupportsReplicatedRecordType persistedRecordType;
        try {
            persistedRecordType = replicatedRecordTypeLookup
                .get(recordType.getId());
        } catch (ObjectNotFoundException e) {
            // A type that is not yet persisted has no replica schema that could be current.
            return false;
        }

        // Delegates with the freshly loaded copy as the persisted side.
        return isReplicaSchemaCurrent(recordType, persistedRecordType);
    }

    @Override
    public boolean isReplicaSchemaCurrent(SupportsReplicatedRecordType recordType,
        SupportsReplicatedRecordType persistedRecordType) {
        RecordSource source = recordType.getSourceConfiguration();
        RecordSource persistedSource = persistedRecordType.getSourceConfiguration();

        // Both sides must have replica enabled and a source; either missing means not current.
        if (!recordType.getIsReplicaEnabled() || source == null) {
            return false;
        }

        if (!persistedRecordType.getIsReplicaEnabled() || persistedSource == null) {
            return false;
        }

        // Check that datasource config is the same
        if (!(Objects.equals(persistedSource.getUuid(), source.getUuid()) &&
            Objects.equals(persistedSource.getSourceType(), source.getSourceType()) &&
            Objects.equals(persistedSource.getSourceUuid(), source.getSourceUuid()) &&
            (Strings.equalsIgnoreEmpty(persistedSource.getSourceFilterExpr(), source.getSourceFilterExpr())))) {
            return false;
        }

        // Query-time custom fields are left out of both maps, so adding or changing them never
        // makes the schema stale.
        Map<String, RecordSourceField> recordFields = getRecordFieldsMappedByUuid(recordType);
        Map<String, RecordSourceField> persistedRecordFields = getRecordFieldsMappedByUuid(persistedRecordType);

        // if the fields don't match at all then the schema is definitely out of date
        if (!Objects.equals(persistedRecordFields.keySet(), recordFields.keySet())) {
            return false;
        }

        // else we have to check that all the fields match up
        for (Map.Entry<String, RecordSourceField> entry : recordFields.entrySet()) {
            String recordFieldUuid = entry.getKey();
            RecordSourceField recordField = entry.getValue();
            // The key sets are equal at this point, so this lookup always finds a field.
            RecordSourceField persistedRecordField = persistedRecordFields.get(recordFieldUuid);
            // Six properties are compared; any other field property may differ without marking the
            // schema stale.
            if (!(Objects.equals(persistedRecordField.getSourceFieldName(), recordField.getSourceFieldName()) &&
                Objects.equals(persistedRecordField.getType(), recordField.getType()) &&
                Objects.equals(persistedRecordField.getIsRecordId(), recordField.getIsRecordId()) &&
                Objects.equals(persistedRecordField.getIsUnique(), recordField.getIsUnique()) &&
                Objects.equals(persistedRecordField.getIsCustomField(), recordField.getIsCustomField()) &&
                Objects.equals(persistedRecordField.getCustomFieldExpr(), recordField.getCustomFieldExpr())
            )) {
                return false;
            }
        }

        return true;
    }

    /**
     * Throws whenever the check fails, including when no persisted type is found.
     */
    public void validateReplicaSchemaIsCurrent(SupportsReplicatedRecordType recordType) throws InsufficientPrivilegesException {
        if (!isReplicaSchemaCurrent(recordType)) {
            throw new DataModelChangedException();
        }
    }

    /**
     * Returns true only when replicated data must be wiped: the replica was switched off, the
     * source was removed or points elsewhere, or the record id column or its type changed.
     */
    public boolean requiresFreshReplicaBuild(SupportsReplicatedRecordType recordType, SupportsReplicatedRecordType previousRecordType) {
        if (!previousRecordType.getIsReplicaEnabled()) {
            return false; // can't wipe out records if there were none before
        }

        if (!recordType.getIsReplicaEnabled()) {
            return true; // if the updated record type now does not use a replica then we should
                         // wipe out this replica. It's unused.
        }

        RecordSource previousSource = previousRecordType.getSourceConfiguration();
        // Without a previous source there is nothing to compare, so no rebuild is needed.
        if (previousSource == null) {
            return false;
        }

        RecordSource source = recordType.getSourceConfiguration();
        // if the source was removed or changed
        if (source == null || !previousSource.getSourceUuid().equals(source.getSourceUuid())) {
            return true;
        }

        // if the record id changed
        RecordSourceField recordIdField = recordType.getRecordIdSourceField();
        RecordSourceField previousRecordIdField = previousRecordType.getRecordIdSourceField();
        // Only the record id field's source column name and type are compared; changes to other
        // fields return false here.
        if (!previousRecordIdField.getSourceFieldName().equals(recordIdField.getSourceFieldName()) ||
                !previousRecordIdField.getType().equals(recordIdField.getType())) {
            return true;
        }

        return false;
    }

    /**
     * toMap throws IllegalStateException if two kept fields share a uuid.
     */
    private Map<String, RecordSourceField> getRecordFieldsMappedByUuid(SupportsReplicatedRecordType recordType) {
        return recordType.getRecordFields()
            .stream()
            .filter(recordField -> !AdsRecordQueryUtils.isQueryTimeCustomField(recordField))
            .collect(Collectors.toMap(
                ReadOnlyRecordSourceField::getUuid,
                recordField -> recordField));
    }
}
