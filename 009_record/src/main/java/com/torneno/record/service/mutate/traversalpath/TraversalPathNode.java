/*
 * Identifies one record within a traversal path: by its primary key field and value when the
 * record has an id, otherwise by its list index.
 */
package com.torneno.record.service.mutate.traversalpath;

import com.torneno.core.data.RecordMap;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

public class TraversalPathNode implements TraversalPathSegment {

    private final Integer index;

    private String key;

    private String pkFieldName;

    public TraversalPathNode(RecordMap recordMap, Integer index, SupportsReadOnlyReplicatedRecordType recordType) {
        // With a null type or a null id value, only the index is kept.
        if (recordType != null) {
            ReadOnlyRecordSourceField sourceField = recordType.getRecordIdSourceField();
            Object idAsObject = recordMap.getValue(sourceField.getUuid()).getValue();
            if (idAsObject != null) {
                this.pkFieldName = sourceField.getFieldName();
                this.key = idAsObject.toString();
            }
        }
        this.index = index;
    }

    @Override
    public String toString() {
        StringBuilder nodeIdentifier = new StringBuilder();
        // The key wins over the index, and with neither the node renders as nothing; field id with
        // value 7 gives (id: 7), index 2 alone gives [2].
        if (pkFieldName != null) {
            nodeIdentifier.append(String.format("(%s: %s)", pkFieldName, key));
        } else if (index != null) {
            nodeIdentifier.append(String.format("[%s]", index));
        }
        return nodeIdentifier.toString();
    }
}
