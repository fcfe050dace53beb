/*
 * Immutable record of an evaluation's position in the tree. Each step returns a new path, so a
 * parent's path is unchanged by what its children add.
 */
package com.torneno.core.expr;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Where an evaluation is in the expression tree (argument positions), and the state set on the way. */
public final class EvalPath {
  private static final EvalPath ROOT = new EvalPath("", Collections.emptyMap());
  private final String path;
  private final Map<EvalState.Key<?>, Object> state;

  private EvalPath(String path, Map<EvalState.Key<?>, Object> state) {
    this.path = path;
    this.state = state;
  }

  public static EvalPath init() {
    return ROOT;
  }

  public EvalPath addPosition(int position) {
    // From the root, addPosition(2) then addPosition(0) gives "/2/0". The state map is shared
    // between the paths, and every map here is unmodifiable.
    return new EvalPath(path + "/" + position, state);
  }

  public <T> EvalPath putEvalState(EvalState.Key<T> key, T value) {
    Map<EvalState.Key<?>, Object> copy = new HashMap<>(state);
    copy.put(key, value);
    return new EvalPath(path, Collections.unmodifiableMap(copy));
  }

  @SuppressWarnings("unchecked")
  public <T> T getEvalState(EvalState.Key<T> key) {
    return (T) state.get(key);
  }

  @Override
  public String toString() {
    return path.isEmpty() ? "/" : path;
  }
}
