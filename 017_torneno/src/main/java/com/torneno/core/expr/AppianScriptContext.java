/*
 * Holds everything an evaluation reads besides the expression: the service context, the bindings
 * and, shared across a whole tree of contexts, the environment and two caches. A child inherits
 * its parent's service context, environment and caches unless given its own. Its bindings stay
 * separate, and parent bindings are reached only by walking up in getAttributeOrNull.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.services.ServiceContext;
import com.torneno.services.Session;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import javax.script.SimpleScriptContext;

/**
 * What an expression is evaluated in: the user's service context, the bound variables, and a parent
 * context whose bindings show through. As a script context its engine scope is its own bindings.
 */
public class AppianScriptContext extends SimpleScriptContext {
  /**
   * Used whenever no service context is given and no parent supplies one, so getServiceContext
   * never returns null; it uses the US locale and the JVM's default time zone.
   */
  private static final ServiceContext DEFAULT_SERVICE_CONTEXT =
      new ServiceContext("Administrator", Locale.US, TimeZone.getDefault());

  private final AppianScriptContext parent;
  private ServiceContext serviceContext;
  private final AppianBindings bindings;
  private final Environment environment;
  private final Map<Object, Object> objectCache;
  private final Map<String, Object> literalObjectReferenceCache;

  public AppianScriptContext() {
    this((ServiceContext) null);
  }

  public AppianScriptContext(ServiceContext serviceContext) {
    this(null, serviceContext, null, null, null);
  }

  AppianScriptContext(AppianScriptContext parent, ServiceContext serviceContext, AppianBindings bindings,
      Map<Object, Object> objectCache, Map<String, Object> literalObjectReferenceCache) {
    this.parent = parent;
    // Resolution order is the argument, then the parent's, then the default.
    this.serviceContext = serviceContext != null ? serviceContext
        : parent != null ? parent.serviceContext : DEFAULT_SERVICE_CONTEXT;
    this.bindings = bindings == null ? new AppianBindings() : bindings;
    // Registers the bindings as the SimpleScriptContext engine scope, so script engine code
    // reading that scope sees the same map this class resolves identifiers from.
    setBindings(this.bindings, ENGINE_SCOPE);
    // The environment can't be passed in. A child always shares its parent's, so reevaluation
    // metrics accumulate in one place for the whole context tree.
    this.environment = parent != null ? parent.environment : new Environment();
    // Caches follow the same order as the service context; only a root without given caches
    // creates new concurrent maps.
    this.objectCache = objectCache != null ? objectCache
        : parent != null ? parent.objectCache : new ConcurrentHashMap<>();
    this.literalObjectReferenceCache = literalObjectReferenceCache != null ? literalObjectReferenceCache
        : parent != null ? parent.literalObjectReferenceCache : new ConcurrentHashMap<>();
  }

  public ServiceContext getServiceContext() {
    return serviceContext;
  }

  public void setServiceContext(ServiceContext serviceContext) {
    // Null resets to the default rather than being stored, keeping the non-null rule the
    // constructor sets up.
    this.serviceContext = serviceContext == null ? DEFAULT_SERVICE_CONTEXT : serviceContext;
  }

  public Session getSession() {
    return serviceContext;
  }

  public Locale getLocale() {
    return serviceContext.getLocale();
  }

  /** This context's own bindings (not its parent's). */
  public AppianBindings getBindings() {
    return bindings;
  }

  /** The value bound to {@code id} here or in a parent context, or null. */
  public <T> Value<T> getAttributeOrNull(Id id) {
    // The nearest context wins. With x bound to 1 in the parent and 2 in a child, the child
    // returns 2. The test is contains rather than a null check, so a child binding to null still
    // hides the parent's value.
    for (AppianScriptContext c = this; c != null; c = c.parent) {
      if (c.bindings.contains(id)) {
        return c.bindings.get(id);
      }
    }
    return null;
  }

  public Environment getExpressionEnvironment() {
    return environment;
  }

  /** Values cached by an evaluation and shared with the contexts built from this one. */
  public Map<Object, Object> getObjectCache() {
    return objectCache;
  }

  /** Resolved literal object references (#"..."), shared like the object cache. */
  public Map<String, Object> getLiteralObjectReferenceCache() {
    return literalObjectReferenceCache;
  }

  /** The evaluation environment shared by a context and its children. */
  public static final class Environment {
    private final ReevaluationMetrics reevaluationMetrics = new ReevaluationMetrics();

    public ReevaluationMetrics getReevaluationMetrics() {
      return reevaluationMetrics;
    }

    /** How resource bundles of expression functions are looked up: properties files only. */
    public ResourceBundle.Control getResourceBundleControl() {
      return ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);
    }
  }
}
