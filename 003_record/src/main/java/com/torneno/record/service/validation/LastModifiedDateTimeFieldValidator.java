package com.torneno.record.service.validation;

import com.torneno.core.expr.portable.Type;
import com.torneno.record.datasync.error.InvalidLastModifiedDateTimeFieldException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.FieldAttribute;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.List;

/**
 * Check that exactly one field is marked as the Last Modified DateTime field. It is invalid to have
 * multiple fields marked or no fields marked.
 */
public class LastModifiedDateTimeFieldValidator implements IncrementalSyncValidator {

    @Override
    public void validate(SupportsReadOnlyReplicatedRecordType recordType) {
        List<ReadOnlyRecordSourceField> lastModifiedFields = recordType.getSourceConfiguration().getSourceFieldsReadOnly()
                .stream()
                .filter(field -> field.hasAttribute(FieldAttribute.INCREMENTAL_SYNC_LAST_MODIFIED_FIELD))
                .toList();

        // if exactly one field is marked then attempt validation. If not, always throw an exception.
        if (lastModifiedFields.size() != 1 || isLastModifiedFieldValid(lastModifiedFields.get(0))) {
            throw new InvalidLastModifiedDateTimeFieldException();
        }
    }

    @Override
    public IncrementalSyncValidator.IncrementalSyncValidationGroup getValidationGroup() {
        return IncrementalSyncValidator.IncrementalSyncValidationGroup.RECORD_TYPE_CONFIGURATION;
    }

    /**
     * Returns true when the field's resolved type is not TIMESTAMP. A true result makes validate
     * throw.
     */
    private boolean isLastModifiedFieldValid(final ReadOnlyRecordSourceField incrementalSyncField) {
        return !Type.isType(Type.getType(Type.getQualifiedName(incrementalSyncField.getType())), Type.TIMESTAMP);
    }
}
