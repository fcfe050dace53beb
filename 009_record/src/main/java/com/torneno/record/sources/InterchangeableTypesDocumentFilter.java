/*
 * Reads one feature toggle per call and applies it, together with the primary key flag, as two
 * successive stream filters over the mapping's interchangeable type IDs, returning a new list in
 * the original order.
 */
package com.torneno.record.sources;

import com.torneno.core.expr.portable.Type;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.fields.RecordFieldTypeMapping;

import java.util.List;

// Removes the document type from interchangeable types when record documents are disabled or for primary keys.
public class InterchangeableTypesDocumentFilter {
    private final FeatureToggleClient featureToggleClient;

    public InterchangeableTypesDocumentFilter(FeatureToggleClient featureToggleClient) {
        this.featureToggleClient = featureToggleClient;
    }

    public List<Long> filterDocumentType(RecordFieldTypeMapping recordFieldTypeMapping, boolean isPrimaryKey) {
        boolean isRecordDocumentEnabled = featureToggleClient.isFeatureEnabled("ae.records-powered-ui.record-documents");
        List<Long> interchangeableTypeIds = recordFieldTypeMapping.getInterchangeableTypes();
        return interchangeableTypeIds.stream()
                .filter((interchangeableTypeId) -> {
                    if (!isRecordDocumentEnabled) {
                        return !Type.DOCUMENT.getTypeId().equals(interchangeableTypeId);
                    } else {
                        return true;
                    }
                })
                .filter((interchangeableTypeId) -> !Type.DOCUMENT.getTypeId().equals(interchangeableTypeId) || !isPrimaryKey)
                .toList();
    }
}
