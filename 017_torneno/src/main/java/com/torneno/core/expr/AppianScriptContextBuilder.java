/*
 * Collects the optional parts of an AppianScriptContext and hands them to its package-private
 * constructor. Every part left unset stays null, and the constructor then inherits it from the
 * parent or creates it.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.services.ServiceContext;

import java.util.Map;
import javax.script.Bindings;

/** Builds an {@link AppianScriptContext}. */
public final class AppianScriptContextBuilder {
  private AppianScriptContext parent;
  private ServiceContext serviceContext;
  private AppianBindings bindings;
  private Map<Object, Object> objectCache;
  private Map<String, Object> literalObjectReferenceCache;

  private AppianScriptContextBuilder() {
  }

  public static AppianScriptContextBuilder init() {
    return new AppianScriptContextBuilder();
  }

  public AppianScriptContextBuilder parent(AppianScriptContext parent) {
    this.parent = parent;
    return this;
  }

  public AppianScriptContextBuilder serviceContext(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
    return this;
  }

  /** The bindings of the context; bindings of another kind are copied by their "domain!name" keys. */
  public AppianScriptContextBuilder bindings(Bindings bindings) {
    // An AppianBindings argument is kept as the same instance, so later changes through either
    // reference show in the context. A null argument leaves the context to create empty bindings.
    if (bindings == null || bindings instanceof AppianBindings) {
      this.bindings = (AppianBindings) bindings;
    } else {
      this.bindings = new AppianBindings();
      // putAll goes through put(String, Object), which parses each key into an Id and wraps plain
      // values with Value.valueOf.
      this.bindings.putAll(bindings);
    }
    return this;
  }

  /** Shares the object cache of {@code context}. */
  public AppianScriptContextBuilder objectCacheFrom(AppianScriptContext context) {
    this.objectCache = context.getObjectCache();
    return this;
  }

  /** Shares the literal object reference cache of {@code context}. */
  public AppianScriptContextBuilder literalObjectReferenceCacheFrom(AppianScriptContext context) {
    this.literalObjectReferenceCache = context.getLiteralObjectReferenceCache();
    return this;
  }

  public AppianScriptContext build() {
    return new AppianScriptContext(parent, serviceContext, bindings, objectCache, literalObjectReferenceCache);
  }

  /** Builds a top-level context, ignoring any parent. */
  public AppianScriptContext buildTop() {
    // With no parent nothing is inherited. The service context falls back to the default, and new
    // caches are made unless the cache-sharing methods were called.
    return new AppianScriptContext(null, serviceContext, bindings, objectCache, literalObjectReferenceCache);
  }
}
