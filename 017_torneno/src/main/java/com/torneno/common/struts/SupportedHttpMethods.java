/*
 * Marks, per action class, which of GET and POST the action accepts. BaseUpdateAction reads it
 * reflectively on each request, which is why it keeps runtime retention, and subclasses inherit
 * it.
 */
package com.torneno.common.struts;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The HTTP methods that a {@link BaseUpdateAction} accepts. A request with any other method is
 * answered with 405 before the action runs. An action without this annotation accepts GET and POST.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SupportedHttpMethods {
  Method[] value();

  enum Method {
    GET, POST;

    /** The method of the given request name (case-insensitive), or null for any other method. */
    public static Method of(String httpMethod) {
      // Matching ignores case, so "post" gives POST, while a null name matches nothing and gives
      // null.
      for (Method m : values()) {
        if (m.name().equalsIgnoreCase(httpMethod)) {
          return m;
        }
      }
      return null;
    }
  }
}
