package com.torneno.core.expr.discovery;

/** The bindings of a whole expression's discovery, which its child scopes report to. */
public class TopLevelDiscoveryBindings extends DiscoveryBindings {
}
