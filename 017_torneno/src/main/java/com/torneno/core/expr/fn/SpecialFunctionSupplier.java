/*
 * Keeps a static, newest-first list of suppliers of special-function factories by id; lookup
 * returns the first factory found for an id, so a later supplier shadows an earlier one.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.tree.SpecialFactory;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/** A set of special functions by id, registered like those of a {@link FunctionSupplier}. */
public class SpecialFunctionSupplier {
  /**
   * A copy-on-write list, so a lookup iterates a stable snapshot while suppliers are added from
   * other threads.
   */
  private static final CopyOnWriteArrayList<SpecialFunctionSupplier> SUPPLIERS = new CopyOnWriteArrayList<>();
  private final Map<Id, SpecialFactory> factories;

  public SpecialFunctionSupplier(Map<Id, SpecialFactory> factories) {
    // Wraps the given map without copying it, so later changes the caller makes to that map show
    // through.
    this.factories = Collections.unmodifiableMap(factories);
    // Inserting at index 0 puts the newest supplier first, which is what makes its factory win in
    // lookup.
    SUPPLIERS.add(0, this);
  }

  /** The factory of the registered special function with that id. */
  public static Optional<SpecialFactory> lookup(Id id) {
    return SUPPLIERS.stream().map(s -> s.factories.get(id)).filter(f -> f != null).findFirst();
  }
}
