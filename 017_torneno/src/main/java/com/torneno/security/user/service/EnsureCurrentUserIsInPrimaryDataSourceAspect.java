/*
 * Intercepts method calls and refuses the marked methods when the current thread runs as the
 * anonymous user. Any other user, and any unmarked method, proceeds unchanged. The check reads
 * only the user name, through the static security context helper.
 */
package com.torneno.security.user.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.core.annotation.AnnotationUtils;

import com.torneno.security.auth.SpringSecurityContextHelper;

/**
 * Advice for the methods marked {@link RequiresCurrentUserInPrimaryDataSource}: they read or write
 * the platform database on behalf of the current user, so they run only for a signed-in user,
 * whose account that database holds. For the anonymous user they throw IllegalStateException.
 */
public class EnsureCurrentUserIsInPrimaryDataSourceAspect implements MethodInterceptor {

  /** Marks a method that needs the current user's account in the platform database. */
  @Documented
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface RequiresCurrentUserInPrimaryDataSource {
  }

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    // AnnotationUtils.findAnnotation also searches interfaces and superclasses that declare the
    // method, so marking the interface method is enough. The check compares names only, so a user
    // literally named "anonymous" is refused too.
    if (AnnotationUtils.findAnnotation(invocation.getMethod(), RequiresCurrentUserInPrimaryDataSource.class) != null
      && SpringSecurityContextHelper.ANONYMOUS.getName().equals(SpringSecurityContextHelper.getCurrentUsername())) {
      // The exception is thrown before the call proceeds, so the marked method never runs.
      throw new IllegalStateException(invocation.getMethod().getName() + " needs a signed-in user");
    }
    return invocation.proceed();
  }
}
