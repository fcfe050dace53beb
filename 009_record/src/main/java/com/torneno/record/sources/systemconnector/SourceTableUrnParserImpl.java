/*
 * Parses a record source's stored identifier back into a source table URN, choosing the URN
 * class's static parse by source type.
 */
package com.torneno.record.sources.systemconnector;

import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsSourceTableUrn;
import com.torneno.record.sources.urn.ConnectedSystemSourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.xbr.ExpressionSourceTableUrn;

public final class SourceTableUrnParserImpl implements SourceTableUrnParser {

    @Override
    public SourceTableUrn parse(ReadOnlyRecordSource recordSource) {
        // The record source's UUID string is what gets parsed, under its own source type.
        return parse(recordSource.getSourceType(), recordSource.getSourceUuid());
    }

    @Override
    public SourceTableUrn parse(RecordSourceType recordSourceType, String sourceUuid) {
        if (RecordSourceType.RDBMS_TABLE.equals(recordSourceType)) {
            return RdbmsSourceTableUrn.parse(sourceUuid);
        } else if (RecordSourceType.CONNECTED_SYSTEM.equals(recordSourceType)) {
            return ConnectedSystemSourceTableUrn.parse(sourceUuid);
        } else if (RecordSourceType.EXPRESSION.equals(recordSourceType)) {
            return ExpressionSourceTableUrn.parse(sourceUuid);
        }

        // A null or unlisted source type throws here, because the URN class cannot be chosen.
        throw new UnsupportedOperationException("Unsupported record source type: " + recordSourceType);
    }
}
