// Stand-in for the host's expression language: the older discovery result, which also keeps the variable
// chains, the type constructor calls and which call encloses which.
package com.torneno.core.expr.bind;

import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.tree.DeferredTreeEvaluable;
import com.torneno.core.expr.tree.TypeCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.namespace.QName;

/** What discovery found, with the variable chains and the type constructor calls. */
public class DiscoveryBindings extends TopLevelDiscoveryBindings {
  private final boolean collectTypeConstructors;
  private final Set<IdChain> idChains = new LinkedHashSet<>();
  private final Map<QName, List<TypeCall>> typeConstructors = new LinkedHashMap<>();
  private final Map<DeferredTreeEvaluable, DeferredTreeEvaluable> enclosing = new HashMap<>();

  public DiscoveryBindings(boolean collectTypeConstructors) {
    this.collectTypeConstructors = collectTypeConstructors;
  }

  public void idChain(IdChain chain) {
    idChains.add(chain);
  }

  /** Records a type constructor call, and which calls its argument trees hold. */
  public void typeConstructor(TypeCall call) {
    if (collectTypeConstructors) {
      typeConstructors.computeIfAbsent(call.getQName(), q -> new ArrayList<>()).add(call);
    }
    for (com.torneno.core.expr.Tree child : call.getBody()) {
      if (child instanceof DeferredTreeEvaluable) {
        enclosing.put((DeferredTreeEvaluable) child, call);
      }
    }
  }

  public Set<IdChain> getIdChains() {
    return Collections.unmodifiableSet(idChains);
  }

  public Map<QName, List<TypeCall>> getCollectedTypeConstructors() {
    return Collections.unmodifiableMap(typeConstructors);
  }

  /** For each call that stands in the arguments of another, that enclosing call. */
  public Map<DeferredTreeEvaluable, DeferredTreeEvaluable> getCollectedDeferredTreeEvaluables() {
    return Collections.unmodifiableMap(enclosing);
  }
}
