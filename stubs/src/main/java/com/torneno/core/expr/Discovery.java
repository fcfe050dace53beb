// Stand-in for the host's expression language: the older discovery entry points, on the stand-in parser.
package com.torneno.core.expr;

import com.torneno.core.expr.bind.DiscoveryBindings;

import java.util.Collection;

/**
 * Finds what expressions name without evaluating them, also keeping variable chains and type
 * constructor calls. Names without a domain are taken in the given default domain. The session, the
 * defined ids and the first flag are accepted for the callers' sake; the stand-in does not use them.
 */
public final class Discovery {
  private Discovery() {
  }

  public static DiscoveryBindings discover(Object session, Domain defaultDomain, Id[] definedIds, String expression) {
    return discover(false, false, session, defaultDomain, definedIds, expression);
  }

  public static DiscoveryBindings discover(Object session, Domain defaultDomain, Id[] definedIds,
      Collection<String> expressions) {
    DiscoveryBindings bindings = new DiscoveryBindings(false);
    for (String expression : expressions) {
      com.torneno.core.expr.discovery.Discovery.discover(bindings, defaultDomain,
          com.torneno.core.expr.discovery.Discovery.parse(expression));
    }
    return bindings;
  }

  public static DiscoveryBindings discover(boolean unused, boolean collectTypeConstructors, Object session,
      Domain defaultDomain, Id[] definedIds, String expression) {
    return com.torneno.core.expr.discovery.Discovery.discover(new DiscoveryBindings(collectTypeConstructors),
        defaultDomain, com.torneno.core.expr.discovery.Discovery.parse(expression));
  }

  public static DiscoveryBindings discover(boolean unused, Object session, Domain defaultDomain, Id[] definedIds,
      Tree tree) {
    return com.torneno.core.expr.discovery.Discovery.discover(new DiscoveryBindings(false), defaultDomain, tree);
  }
}
