/*
 * Wraps a caller's security context together with a locale and a time zone, so that service code
 * can act for that user and show values in the user's terms. Both constructors end in the one that
 * takes a SecurityContext. That constructor rejects a null user and fills in any missing locale or
 * time zone, so the getters never return null. The user accessors all read through to the wrapped
 * SecurityContext. UserRef is a small value object that pairs the user's uuid with the user's
 * name.
 */
package com.torneno.services;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * The user on whose behalf a service is called (name, uuid, whether a system administrator), with
 * that user's locale and time zone.
 */
public class ServiceContext implements Session {
  private final SecurityContext user;
  private final Locale locale;
  private final TimeZone timeZone;

  /** The context of the named user (see {@link SpringSecurityContextHelper#forUser}). */
  public ServiceContext(String username, Locale locale, TimeZone timeZone) {
    this(SpringSecurityContextHelper.forUser(username), locale, timeZone);
  }

  public ServiceContext(SecurityContext user, Locale locale, TimeZone timeZone) {
    this.user = Objects.requireNonNull(user);
    // A null locale becomes Locale.US, which lets equals call locale.equals without a null check.
    this.locale = locale == null ? Locale.US : locale;
    // A null time zone takes the JVM default at the moment of construction. Two contexts built
    // under different defaults therefore compare unequal.
    this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
  }

  /** The user name. */
  public String getName() {
    return user.getName();
  }

  /**
   * Builds a new UserRef on every call, so compare the results with equals, not ==.
   */
  public UserRef getUserRef() {
    return new UserRef(user.getUserUuid(), user.getName());
  }

  public boolean isSysAdmin() {
    return user.isSystemAdministrator();
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public TimeZone getTimeZone() {
    return timeZone;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ServiceContext)) {
      return false;
    }
    ServiceContext that = (ServiceContext) o;
    // Two contexts are equal only if the user, the locale and the time zone all match.
    return user.equals(that.user) && locale.equals(that.locale) && timeZone.equals(that.timeZone);
  }

  @Override
  public int hashCode() {
    return Objects.hash(user, locale, timeZone);
  }

  @Override
  public String toString() {
    // The time zone is left out, so two contexts that differ only in their zone print the same.
    return "ServiceContext[" + user.getName() + ", " + locale + "]";
  }

  /** A reference to a user: uuid and user name. */
  public static final class UserRef {
    private final String uuid;
    private final String username;

    public UserRef(String uuid, String username) {
      this.uuid = uuid;
      this.username = username;
    }

    public String getUuid() {
      return uuid;
    }

    public String getUsername() {
      return username;
    }

    @Override
    public boolean equals(Object o) {
      // Both fields may be null. Objects.equals treats two nulls as equal.
      return o instanceof UserRef && Objects.equals(uuid, ((UserRef) o).uuid)
          && Objects.equals(username, ((UserRef) o).username);
    }

    @Override
    public int hashCode() {
      return Objects.hash(uuid, username);
    }
  }
}
