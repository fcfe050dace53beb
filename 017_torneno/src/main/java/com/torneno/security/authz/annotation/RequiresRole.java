/*
 * Annotation naming the system roles that give access to a type's or method's calls. Holding any
 * one listed role is enough.
 */
package com.torneno.security.authz.annotation;

import com.torneno.security.authz.SystemRole;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The system roles of which the current user needs one to call the annotated type's methods or the
 * annotated method (the method's annotation wins); system administrators pass when allowForSysAdmins.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RequiresRole {
  // Any single listed role grants access.
  SystemRole[] value();

  // Off by default, so administrators without a listed role are refused unless this is set.
  boolean allowForSysAdmins() default false;
}
