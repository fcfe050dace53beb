/*
 * Supplies a display name for expression-backed sources: the source UUID is parsed as an
 * expression URN, and the display name of its full sync expression rule is looked up through the
 * rule service.
 */
package com.torneno.record.sources;

import com.appian.xbr.ExpressionSourceRuleService;
import com.appian.xbr.SupportsSyncExpression;
import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnParser;

public class ExpressionSourceDisplayNameSupplier implements SourceDisplayNameSupplier {
    private final SourceTableUrnParser sourceTableUrnParser;
    private final ExpressionSourceRuleService expressionSourceRuleService;

    public ExpressionSourceDisplayNameSupplier(
            SourceTableUrnParser sourceTableUrnParser,
            ExpressionSourceRuleService expressionSourceRuleService
    ) {
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.expressionSourceRuleService = expressionSourceRuleService;
    }

    @Override
    public String getDisplayName(String sourceUuid) {
        SourceTableUrn sourceTableUrn = sourceTableUrnParser.parse(RecordSourceType.EXPRESSION, sourceUuid);
        // The cast relies on the parser returning a URN that implements SupportsSyncExpression for
        // the EXPRESSION type.
        String fullSyncExpressionUuid = ((SupportsSyncExpression) sourceTableUrn).getFullSyncExpressionUuid();

        try {
            return expressionSourceRuleService.getRuleDisplayName(fullSyncExpressionUuid);
        } catch (Exception e) {
            // Any lookup failure yields null rather than an error, so callers must accept a
            // missing name; parse failures above this block are not caught.
            return null;
        }
    }
}
