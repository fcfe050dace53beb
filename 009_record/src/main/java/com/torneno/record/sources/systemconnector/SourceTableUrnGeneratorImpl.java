/*
 * Builds a source table URN from a record source type, a source system key and a table name,
 * choosing the URN class by the source type.
 */
package com.torneno.record.sources.systemconnector;

import com.torneno.record.sources.KnownConnectedSystem;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsSourceTableUrn;
import com.torneno.record.sources.urn.ConnectedSystemSourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;
import com.torneno.xbr.ExpressionSourceTableUrn;

public class SourceTableUrnGeneratorImpl implements SourceTableUrnGenerator {
    @Override
    public SourceTableUrn generate(
            RecordSourceType recordSourceType,
            String sourceSystemKey,
            String tableName
    ) {
        // The RDBMS URN takes the table name first and the system key second, unlike the
        // connected-system URN.
        if (RecordSourceType.RDBMS_TABLE.equals(recordSourceType)) {
            return new RdbmsSourceTableUrn(
                    tableName,
                    sourceSystemKey
            );
        } else if (RecordSourceType.CONNECTED_SYSTEM.equals(recordSourceType)) {
            // Every connected-system URN here carries the Salesforce identifier.
            return new ConnectedSystemSourceTableUrn(
                    KnownConnectedSystem.SALESFORCE.getUrnIdentifier(),
                    sourceSystemKey,
                    tableName
            );
        } else if (RecordSourceType.EXPRESSION.equals(recordSourceType)) {
            // An expression URN is built from the system key alone, and tableName is ignored.
            return new ExpressionSourceTableUrn(sourceSystemKey);
        }

        // A null type fails each equals check and ends up here as well.
        throw new UnsupportedOperationException("Unsupported record source type: " + recordSourceType);
    }
}
