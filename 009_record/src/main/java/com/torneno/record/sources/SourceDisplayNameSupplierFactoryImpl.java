/*
 * Picks the display name supplier for a record source type, building a new one on each call.
 */
package com.torneno.record.sources;

import com.appian.xbr.ExpressionSourceRuleService;
import com.torneno.record.sources.urn.SourceTableUrnParser;

public class SourceDisplayNameSupplierFactoryImpl implements SourceDisplayNameSupplierFactory {
    private SourceTableUrnParser sourceTableUrnParser;
    private ExpressionSourceRuleService expressionSourceRuleService;

    public SourceDisplayNameSupplierFactoryImpl(
            SourceTableUrnParser sourceTableUrnParser,
            ExpressionSourceRuleService expressionSourceRuleService
    ) {
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.expressionSourceRuleService = expressionSourceRuleService;
    }

    @Override
    public SourceDisplayNameSupplier get(RecordSourceType recordSourceType) {
        switch (recordSourceType) {
            // Database table and connected system sources both take their name from a table, so
            // they share the default supplier, which keeps the source type for parsing their URNs.
            case RDBMS_TABLE:
            case CONNECTED_SYSTEM:
                return new DefaultSourceDisplayNameSupplier(sourceTableUrnParser, recordSourceType);
            case EXPRESSION:
                return new ExpressionSourceDisplayNameSupplier(
                        sourceTableUrnParser,
                        expressionSourceRuleService
                );
            // Any other source type has no display name supplier and is rejected; a null type
            // fails in the switch itself.
            default:
                throw new IllegalArgumentException("Unsupported record source type " + recordSourceType.toString());
        }
    }
}
