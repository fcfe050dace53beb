/*
 * Supplies a display name for table-backed sources by parsing the source UUID as a URN of the
 * record source type fixed at construction and returning that URN's table name.
 */
package com.torneno.record.sources;

import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnParser;

public class DefaultSourceDisplayNameSupplier implements SourceDisplayNameSupplier {
    private final SourceTableUrnParser sourceTableUrnParser;
    private final RecordSourceType recordSourceType;

    public DefaultSourceDisplayNameSupplier(SourceTableUrnParser sourceTableUrnParser,
            RecordSourceType recordSourceType) {
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.recordSourceType = recordSourceType;
    }

    @Override
    public String getDisplayName(String sourceUuid) {
        // The same parser serves several source types, so the stored type decides how the UUID is
        // read.
        SourceTableUrn sourceTableUrn = sourceTableUrnParser.parse(recordSourceType, sourceUuid);
        return sourceTableUrn.getTableName();
    }
}
