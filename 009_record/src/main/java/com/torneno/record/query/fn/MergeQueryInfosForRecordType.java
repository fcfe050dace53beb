/*
 * Exposes the relationship query-info merger as a script function with three positional arguments:
 * a map of relationship lists, a map of field lists, and a record type uuid. eval casts the
 * arguments, wraps both maps in a dictionary-backed provider, asks the merger for the merged set
 * for that uuid, and returns the set as a list of strings.
 */
package com.torneno.record.query.fn;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.query.RecordRelationshipQueryInfoMerger;

import java.util.Arrays;
import java.util.Set;

public class MergeQueryInfosForRecordType extends Function {
    public static final String FN_NAME = "mergeQueryInfosForRecordType";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Keyword names in the same order as eval reads its positional arguments.
     */
    private static final String[] KEYWORDS = new String[] { "recordRelationshipMap", "recordFieldMap", "recordTypeUuid" };

    private final RecordRelationshipQueryInfoMerger merger;

    public MergeQueryInfosForRecordType(RecordRelationshipQueryInfoMerger merger) {
        this.merger = merger;
    }

    public String[] getKeywords() {
        // Returns a copy, so callers cannot change the shared keyword array.
        return Arrays.copyOf(KEYWORDS, KEYWORDS.length);
    }

    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
        // Both argument-count bounds are three, matching the three keywords.
        check(values, 3, 3);
        ImmutableDictionary recordRelationshipMap = (ImmutableDictionary) Type.MAP.castStorage(values[0], context);
        ImmutableDictionary recordFieldMap = (ImmutableDictionary) Type.MAP.castStorage(values[1], context);
        String recordTypeUuid = (String) Type.STRING.castStorage(values[2], context);

        QueryInfoProviderFromImmutableDictionaries queryInfoProvider = new QueryInfoProviderFromImmutableDictionaries(
            recordRelationshipMap,
            recordFieldMap,
            context);
        Set<String> mergedQueryInfos = merger.mergeQueryInfosForRecordType(queryInfoProvider, recordTypeUuid);
        // The list order follows the iteration order of the set the merger returns.
        return Type.LIST_OF_STRING.valueOf(mergedQueryInfos.toArray(new String[0]));
    }
}
