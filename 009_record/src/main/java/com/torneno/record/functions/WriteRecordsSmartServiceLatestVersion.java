/*
 * Exposes the latest write-records version number to expressions as a system-domain function named
 * by FN_NAME. The function takes no arguments and returns a constant read from
 * WriteRecordsVersionSpecificBehaviorBase.
 */
package com.torneno.record.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.activity.WriteRecordsVersionSpecificBehaviorBase;

public class WriteRecordsSmartServiceLatestVersion extends Function {

    private static final String FN_NAME = "getWriteRecordsSmartServiceLatestVersion";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext)
            throws ScriptException {
        check(value, 0, 0);
        // The result changes only when
        // WriteRecordsVersionSpecificBehaviorBase.WRITE_RECORDS_LATEST_VERSION changes, because it
        // is wrapped as an integer Value on every call.
        return Type.INTEGER.valueOf(WriteRecordsVersionSpecificBehaviorBase.WRITE_RECORDS_LATEST_VERSION);
    }
}
