/*
 * Collects what discovery finds in a parsed expression into a tree of scopes. Every reporting
 * method except set and invalidUUID writes into the top scope, found by walking the parent links.
 * The results for a whole expression therefore gather in one object, no matter which child scope
 * reported them. Child scopes exist to hold local variables: isLocal searches the scope chain, and
 * variable() drops reads of locals. The getters likewise read the top scope, except
 * getInvalidUUID.
 */
package com.torneno.core.expr.discovery;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What discovery found in an expression: the functions it calls, the variables it reads, the
 * record fields it names, and the names it could not resolve. A child scope has its own local
 * variables (e.g. fv!value inside one argument) and reports everything else to its parent.
 */
public class DiscoveryBindings {
  private final DiscoveryBindings parent;
  /**
   * Copied from the parent when a child is made, so a later change to the parent's default domain
   * does not reach existing children.
   */
  private Domain defaultDomain;
  /**
   * Only the locals are per scope; every other collection is read and written through top().
   */
  private final Map<Id, Object> locals = new HashMap<>();
  private final Map<Id, Evaluable> evaluable = new LinkedHashMap<>();
  private final Set<Id> invalidEvaluable = new LinkedHashSet<>();
  private final Set<Id> references = new LinkedHashSet<>();
  private final Set<Id> constants = new LinkedHashSet<>();
  private final Set<Id> invalid = new LinkedHashSet<>();
  private final Set<String> invalidUuids = new LinkedHashSet<>();
  /**
   * Variable names grouped by domain, each set in first-read order.
   */
  private final Map<Domain, Set<String>> dataDependencies = new HashMap<>();
  private final Map<String, Set<RecordFieldData>> recordFields = new LinkedHashMap<>();

  public DiscoveryBindings() {
    this(null);
  }

  /** A child scope of {@code parent}; its own variables are those {@link #set} on it. */
  public DiscoveryBindings(DiscoveryBindings parent) {
    this.parent = parent;
    this.defaultDomain = parent == null ? null : parent.defaultDomain;
  }

  /** The domain of names written without one (e.g. rule inputs); null to keep them in the default domain. */
  public void setDefaultDomain(Domain defaultDomain) {
    this.defaultDomain = defaultDomain;
  }

  public Domain getDefaultDomain() {
    return defaultDomain;
  }

  private DiscoveryBindings top() {
    DiscoveryBindings b = this;
    // Walks up to the root; a scope with no parent is its own top.
    while (b.parent != null) {
      b = b.parent;
    }
    return b;
  }

  /** Declares a local variable of this scope, with what is known of its structure. */
  public void set(Id id, Object structure) {
    locals.put(id, structure);
  }

  /** Whether {@code id} is a local variable of this scope or an enclosing one. */
  public boolean isLocal(Id id) {
    for (DiscoveryBindings b = this; b != null; b = b.parent) {
      if (b.locals.containsKey(id)) {
        return true;
      }
    }
    return false;
  }

  /** A call of a known function, on that line (evaluable may be null when it is not at hand). */
  public void evaluable(Id id, Evaluable e, int line) {
    // putIfAbsent keeps the Evaluable from the first call seen. A later call of an equal Id, even
    // one written in a different case, does not replace it.
    top().evaluable.putIfAbsent(id, e);
  }

  /** A call of a function that is not known. */
  public void invalidEvaluable(Id id) {
    top().invalidEvaluable.add(id);
  }

  /** A function or rule named without being called (passed as a value). */
  public void reference(Id id) {
    top().references.add(id);
  }

  public void constant(Id id) {
    top().constants.add(id);
  }

  /** A name that does not resolve to a variable, constant or function. */
  public void invalid(Id id) {
    top().invalid.add(id);
  }

  public void invalidUUID(String uuid) {
    invalidUuids.add(uuid);
  }

  /** A variable read: its name, under its domain. Local variables of a scope are not reported. */
  public void variable(Id id) {
    // In a child scope where fv!item was set, reading fv!item records nothing, while reading
    // ri!total adds "total" under RI in the top scope.
    if (!isLocal(id)) {
      top().dataDependencies.computeIfAbsent(id.getDomain(), d -> new LinkedHashSet<>()).add(id.getName());
    }
  }

  public void recordField(RecordFieldData field) {
    top().recordFields.computeIfAbsent(field.getBaseRecordTypeUuid(), k -> new LinkedHashSet<>()).add(field);
  }

  public Map<Id, Evaluable> getEvaluable() {
    return Collections.unmodifiableMap(top().evaluable);
  }

  public Set<Id> getInvalidEvaluable() {
    return Collections.unmodifiableSet(top().invalidEvaluable);
  }

  /** Names used as values; with {@code includeDefaultDomain} false, those without a domain are left out. */
  public Set<Id> getReference(boolean includeDefaultDomain) {
    Set<Id> result = new LinkedHashSet<>();
    for (Id id : top().references) {
      // Ids with a domain are always kept; default-domain ids are kept only when asked for.
      if (includeDefaultDomain || !id.getDomain().isDefault()) {
        result.add(id);
      }
    }
    return result;
  }

  public Set<Id> getConstant() {
    return Collections.unmodifiableSet(top().constants);
  }

  public Set<Id> getInvalid() {
    return Collections.unmodifiableSet(top().invalid);
  }

  /** The invalid UUIDs found in this scope (a child scope keeps its own). */
  public Set<String> getInvalidUUID() {
    return Collections.unmodifiableSet(invalidUuids);
  }

  /** The names of the variables read in {@code domain}; a new, modifiable set. */
  public Set<String> getDataDependenciesForDomain(Domain domain) {
    // Returns a copy, so callers may change it without touching the collected data; a domain with
    // no reads gives an empty set.
    return new HashSet<>(top().dataDependencies.getOrDefault(domain, Collections.emptySet()));
  }

  /** The record fields named, by the UUID of their base record type. */
  public Map<String, Set<RecordFieldData>> getRecordFields() {
    return Collections.unmodifiableMap(top().recordFields);
  }
}
