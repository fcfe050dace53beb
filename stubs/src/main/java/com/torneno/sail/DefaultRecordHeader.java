// Stand-in for the host's UI (SAIL) interface functions that draw the default record headers:
// a!defaultRecordHeader(), a!defaultRuleBackedRecordHeader() and a!defaultUserRecordHeader().
package com.torneno.sail;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A default record header: takes no arguments and returns the header's UI configuration, a map of
 * the header kind (the function's name) and what the record header bindings hold: the record's
 * title (rp!title), its record type's plural name and link (rt!pluralName, rt!typeHref) and the
 * related action links (rvp!relatedActions). A variable that is not bound gives a null field.
 */
public final class DefaultRecordHeader extends Function {
  private final String name;

  private DefaultRecordHeader(String name) {
    this.name = name;
  }

  /** The three default headers, by id. */
  static Map<Id, Function> functions() {
    Map<Id, Function> fns = new LinkedHashMap<>();
    for (String n : new String[] {"defaultRecordHeader", "defaultRuleBackedRecordHeader", "defaultUserRecordHeader"}) {
      fns.put(new Id(Domain.forPrefix("a"), n), new DefaultRecordHeader(n));
    }
    return fns;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) {
    check(args, 0, 0);
    return Type.MAP.valueOf(ImmutableDictionary.of("header", Type.STRING.valueOf(name),
        "title", bound(context, Domain.RECORD_PROPERTY, "title"),
        "recordTypeName", bound(context, Domain.RECORD_TYPE_PROPERTY, "pluralName"),
        "recordTypeHref", bound(context, Domain.RECORD_TYPE_PROPERTY, "typeHref"),
        "relatedActions", bound(context, Domain.RECORD_VIEW_PROPERTY, "relatedActions")));
  }

  private static Value<?> bound(AppianScriptContext context, Domain domain, String name) {
    Value<?> v = context.getAttributeOrNull(new Id(domain, name));
    return v == null ? Value.getNull() : v;
  }
}
