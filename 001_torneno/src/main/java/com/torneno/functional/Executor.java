package com.torneno.functional;

import java.util.concurrent.Callable;

/**
 * A synchronous executor of a {@link Callable}.
 */
public interface Executor {

  /**
   * Execute the <code>task</code> with <code>R</code> result synchronously
   *
   * @param task a callable task providing result <code>R</code>
   * @param <R> the type of return result
   * @return result of type <code>R</code> provided by the <code>task</code>
   */
  <R> R execute(Callable<R> task);
}
