/*
 * Names the evaluation environments, plus two fixed, unmodifiable sets of them to check an
 * environment against.
 */
package com.torneno.core.expr;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Where an expression is evaluated. */
public enum EvaluationEnvironmentType {
  SERVER, DYNAMIC_OFFLINE, PORTALS;

  public static final Set<EvaluationEnvironmentType> ALL = Collections.unmodifiableSet(EnumSet.allOf(EvaluationEnvironmentType.class));
  /**
   * Holds SERVER alone.
   */
  public static final Set<EvaluationEnvironmentType> UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS =
      Collections.unmodifiableSet(EnumSet.of(SERVER));
}
