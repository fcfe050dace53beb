/*
 * Expression function that looks up one query's details. It takes exactly two arguments, an id and
 * a query source name. It resolves the name to a RecordQuerySource and returns whatever
 * RecordQueryDetailsService produces for that pair.
 */
package com.torneno.record.queryperformancemonitor.fn;

import com.torneno.common.query.RecordQuerySource;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Returns a map of the query details for the given query details id and query source
 */
public class GetQueryDetailsFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "getQueryDetails");
  private static final long serialVersionUID = 1L;

  private static final String[] KEYWORDS = new String[] { "queryDetailsId", "querySource" };

  private final transient RecordQueryDetailsService recordQueryDetailsService;

  public GetQueryDetailsFunction(RecordQueryDetailsService recordQueryDetailsService) {
    this.recordQueryDetailsService = recordQueryDetailsService;
    // Registers the argument names in the same positional order that eval reads them.
    this.setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2, 2);
  
    // The id arrives as text and is parsed with Long.valueOf, so a non-numeric string throws
    // NumberFormatException and a non-string value fails the cast.
    Long queryDetailsId = Long.valueOf((String) value[0].getValue());
    String querySource = (String) value[1].getValue();

    RecordQuerySource recordQuerySource = RecordQuerySource.getRecordQuerySource(querySource);

    // A null lookup result is reported as a generic application error before the service is
    // called.
    if (recordQuerySource == null) {
      throw new AppianRuntimeException(ErrorCode.APPLICATION_ERROR);
    }

    return recordQueryDetailsService.getQueryDetailsMapFromId(queryDetailsId, recordQuerySource);
  }

}
