/*
 * Immutable identity of the running user: name, uuid and administrator flag, compared on all
 * three.
 */
package com.torneno.security.auth;

import java.util.Objects;

/** Who the current code runs as: user name, user uuid and whether that user is a system administrator. */
public final class SecurityContext {
  private final String name;
  private final String userUuid;
  private final boolean systemAdministrator;

  public SecurityContext(String name, String userUuid, boolean systemAdministrator) {
    // No field is checked. The anonymous context has a null uuid.
    this.name = name;
    this.userUuid = userUuid;
    this.systemAdministrator = systemAdministrator;
  }

  public String getName() {
    return name;
  }

  public String getUserUuid() {
    return userUuid;
  }

  public boolean isSystemAdministrator() {
    return systemAdministrator;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SecurityContext)) {
      return false;
    }
    SecurityContext that = (SecurityContext) o;
    return systemAdministrator == that.systemAdministrator && Objects.equals(name, that.name)
        && Objects.equals(userUuid, that.userUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, userUuid, systemAdministrator);
  }

  @Override
  public String toString() {
    // The uuid is left out. For the administrator the text is SecurityContext[Administrator,
    // admin], and for a plain user it is SecurityContext[name].
    return "SecurityContext[" + name + (systemAdministrator ? ", admin" : "") + "]";
  }
}
