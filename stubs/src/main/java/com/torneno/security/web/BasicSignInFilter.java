// Stand-in for the host's sign-in: serves each request as the user named by its HTTP Basic
// authentication, without checking a password; a request without one is served anonymously.
package com.torneno.security.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import com.torneno.common.web.ThreadLocalRequest;
import com.torneno.security.auth.SpringSecurityContextHelper;

public class BasicSignInFilter implements Filter {

  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    String user = userOf((HttpServletRequest) request);
    HttpServletRequest signedIn = new HttpServletRequestWrapper((HttpServletRequest) request) {
      @Override
      public String getRemoteUser() {
        return user;
      }
    };
    ThreadLocalRequest.set(signedIn);
    try {
      SpringSecurityContextHelper.runAs(user == null ? SpringSecurityContextHelper.ANONYMOUS.getName() : user, () -> {
        chain.doFilter(signedIn, response);
        return null;
      });
    } catch (SpringSecurityContextHelper.RunAsException e) {
      throw new ServletException(e.getCause());
    } finally {
      ThreadLocalRequest.clear();
    }
  }

  private static String userOf(HttpServletRequest request) {
    String header = request.getHeader("Authorization");
    if (header == null || !header.startsWith("Basic ")) {
      return null;
    }
    String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    int colon = decoded.indexOf(':');
    String name = colon < 0 ? decoded : decoded.substring(0, colon);
    return name.isEmpty() ? null : name;
  }

  @Override
  public void destroy() {
  }
}
