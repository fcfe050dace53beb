package com.torneno.core.expr;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The namespace of an identifier in expression text, written before "!" (e.g. "sys!", "rv!"). */
public final class Domain implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final Map<String, Domain> BY_PREFIX = new ConcurrentHashMap<>();

  /** Identifiers written without a prefix. */
  public static final Domain DEFAULT = of("");
  public static final Domain SYS = of("sys");
  public static final Domain FN = of("fn");
  public static final Domain RULE = of("rule");
  public static final Domain CONS = of("cons");
  public static final Domain FV = of("fv");
  public static final Domain RI = of("ri");
  public static final Domain CONTEXT = of("context");
  public static final Domain ENVIRONMENT = of("env");
  public static final Domain RECORD = of("record");
  public static final Domain RECORD_FIELD = of("rf");
  public static final Domain RECORD_PROPERTY = of("rp");
  public static final Domain RECORD_VARIABLE = of("rv");
  public static final Domain RECORD_TYPE_PROPERTY = of("rt");
  public static final Domain RECORD_VIEW_PROPERTY = of("rvp");
  public static final Domain RECORD_SOURCE_PARAMETER = of("rsp");

  private final String prefix;

  private Domain(String prefix) {
    this.prefix = prefix;
  }

  private static Domain of(String prefix) {
    return BY_PREFIX.computeIfAbsent(prefix, Domain::new);
  }

  /** The domain for a prefix, matched without regard to case; unknown prefixes get their own domain. */
  public static Domain forPrefix(String prefix) {
    return of(prefix == null ? "" : prefix.toLowerCase(Locale.US));
  }

  public String getPrefix() {
    return prefix;
  }

  public boolean isDefault() {
    return this == DEFAULT;
  }

  /** A read domain is the one of its prefix, as identifiers compare domains by identity. */
  private Object readResolve() {
    return of(prefix);
  }

  @Override
  public String toString() {
    return prefix;
  }
}
