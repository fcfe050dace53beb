/*
 * Keeps a static, newest-first list of suppliers, each holding functions by id; lookup returns the
 * first function found for an id, so a later supplier shadows an earlier one.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A set of functions by id. Each supplier made (a Spring bean, for instance) adds its functions to
 * those that expressions can call; a later supplier's function takes an id over from an earlier one.
 */
public class FunctionSupplier {
  /**
   * A copy-on-write list, so a lookup iterates a stable snapshot while suppliers are added from
   * other threads.
   */
  private static final CopyOnWriteArrayList<FunctionSupplier> SUPPLIERS = new CopyOnWriteArrayList<>();
  private final Map<Id, Function> functions;

  public FunctionSupplier(Map<Id, Function> functions) {
    // Wraps the given map without copying it, so later changes the caller makes to that map show
    // through.
    this.functions = Collections.unmodifiableMap(functions);
    // Inserting at index 0 puts the newest supplier first, which is what makes its entry win in
    // lookup.
    SUPPLIERS.add(0, this);
  }

  /** The registered function with that id. */
  public static Optional<Function> lookup(Id id) {
    return SUPPLIERS.stream().map(s -> s.functions.get(id)).filter(f -> f != null).findFirst();
  }
}
