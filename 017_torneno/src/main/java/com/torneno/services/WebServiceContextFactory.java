/*
 * Turns a servlet request into a ServiceContext, choosing between the request's remote user and
 * the thread's current security context.
 */
package com.torneno.services;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;

import javax.servlet.http.HttpServletRequest;

/** Builds the service context of a web request: its authenticated user and its locale. */
public final class WebServiceContextFactory {
  private WebServiceContextFactory() {
  }

  /**
   * The request's remote user; without one, the user that the current thread runs as (the server
   * runs each request as its user).
   */
  public static ServiceContext getServiceContext(HttpServletRequest request) {
    String user = request.getRemoteUser();
    // A request that carries a remote user name is looked up by that name. Otherwise the thread's
    // current security context is used as it is.
    SecurityContext context = user == null
        ? SpringSecurityContextHelper.getCurrentSecurityContext() : SpringSecurityContextHelper.forUser(user);
    // The request's locale is kept. No time zone is passed, so ServiceContext falls back to the
    // JVM default.
    return new ServiceContext(context, request.getLocale(), null);
  }
}
