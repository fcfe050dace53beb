/*
 * Forwards static calls to one shared tracer, which is created when the class loads.
 */
package com.torneno.tracing;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

/** Static access to one shared {@link SafeTracer}. */
public final class TracingHelper {
  private static final SafeTracer TRACER = new SafeTracer();

  private TracingHelper() {
  }

  public static CloseableSpan createCloseableSpan(String name) {
    return TRACER.createCloseableSpan(name);
  }

  public static <T> T traceDebug(String name, Supplier<T> supplier) {
    // Runs the supplier in a debug span. Unchecked exceptions pass through after the span is
    // closed.
    try (CloseableSpan span = TRACER.createDebugCloseableSpan(name)) {
      return supplier.get();
    }
  }

  public static <T> T traceDangerousDebug(String name, Callable<T> callable) throws Exception {
    return TRACER.traceDangerousDebug(name, callable);
  }

  /** A callable that runs the given one inside a debug span. */
  public static <T> Callable<T> callableWithTracingDebug(String name, Callable<T> callable) {
    // A span opens each time the returned callable is called, not when it is built, so each call
    // is timed separately.
    return () -> TRACER.traceDangerousDebug(name, callable);
  }
}
