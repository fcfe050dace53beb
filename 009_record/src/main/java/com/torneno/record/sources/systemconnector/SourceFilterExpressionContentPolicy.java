/*
 * Rejects expressions that reference the functions "now" or "loggedinuser". isConforming checks
 * every entry's Id key against the blocked set.
 */
package com.torneno.record.sources.systemconnector;

import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentPolicy;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

public class SourceFilterExpressionContentPolicy implements ExpressionContentPolicy {
    @VisibleForTesting
    static final Set<String> BLOCKED_FUNCTIONS = ImmutableSet.of("now", "loggedinuser");

    @Override
    public boolean isConforming(Map<Id, Evaluable> evaluableMap) {
       // noneMatch returns true for an empty map, so an expression that references nothing
       // conforms.
       return evaluableMap.entrySet().stream().noneMatch(entry -> {
            Id id = entry.getKey();
            // Set.contains matches keys exactly, so case and spelling must equal the blocked
            // names.
            return BLOCKED_FUNCTIONS.contains(id.getKey());
        });
    }
}
