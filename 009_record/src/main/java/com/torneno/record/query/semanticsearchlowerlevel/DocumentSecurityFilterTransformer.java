package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalOperator;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.KnownRecordType;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadata;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchCriteria;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchFilter;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchLogicalExpression;

import java.util.ArrayList;

public class DocumentSecurityFilterTransformer {
    /**
     * Id field uuid of the system documents record type, formed as its record type uuid followed
     * by "_FIELD_id".
     */
    static final String SYSTEM_RECORD_TYPE_DOCUMENT_FIELD_ID = KnownRecordType.DOCUMENTS_RECORD_TYPE.getUuid() + "_FIELD_id";

    // Apply document security - add a filter which is the equivalent of: documentField != null, i.e. the criteria are
    // combined with AND <relationship path>/<document relationship>/<documents id field> != null.
    SearchCriteria applyDocumentSecurity(
            SupportsReadOnlyReplicatedRecordType targetRecordType,
            SemanticSearchQueryTransformationMetadata queryTransformationMetadata,
            SearchCriteria criteria
    ) {
        // Throws when the search field uuid does not exist on the target record type.
        String fieldType = targetRecordType.getReadOnlyRecordFieldByUuid(queryTransformationMetadata.searchFieldUuid())
                .orElseThrow(() -> new RuntimeException(
                        "Unable to find recordField: " + queryTransformationMetadata.searchFieldUuid() +
                        " on " + queryTransformationMetadata.recordType().getUuid()
                ))
                .getType();

        // If the user is searching on a document type field, we need to apply document security. Otherwise, no filters are needed.
        if (Type.DOCUMENT.getQNameAsString().equals(fieldType)) {
            // Throws when a document field is searched but the type has no relationship to the
            // documents record type. If there are several, the first one found is used.
            String relationshipUuid = getRelationshipForDocumentRecordType(targetRecordType);

            // Create the query path of the filter to add: the relationship path of the search, followed by the
            // relationship to the documents record type and its id field.
            // Example queryPath from EmployeeType.Document => to SystemType.Document: EmployeeToDocumentsRelationshipUUID/DocumentsId
            ArrayList<String> relationshipPath = new ArrayList<>(queryTransformationMetadata.relationshipPath());
            relationshipPath.add(relationshipUuid);
            relationshipPath.add(SYSTEM_RECORD_TYPE_DOCUMENT_FIELD_ID);

            // Add the security filter to the query criteria
            criteria = new SearchLogicalExpression(
                    LogicalOperator.AND,
                    criteria,
                    new SearchFilter(String.join("/", relationshipPath), FilterOperator.NOT_NULL, null)
            );
        }

        // For non-document fields the criteria come back unchanged.
        return criteria;
    }

    // Helper method: retrieve the relationship from the given record type to the System Type Documents
    private String getRelationshipForDocumentRecordType(SupportsReadOnlyReplicatedRecordType recordType) {
        return recordType.getRecordRelationshipCfgsReadOnly()
                .stream()
                .filter(relationship -> relationship.getTargetRecordTypeUuid().equals(KnownRecordType.DOCUMENTS_RECORD_TYPE.getUuid()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Unable to find relationship to the System Document Record type"))
                .getUuid();
    }
}
