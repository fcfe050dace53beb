/*
 * Lists the platform-wide roles named by RequiresRole.
 */
package com.torneno.security.authz;

/** The platform-wide roles that a user may hold. */
public enum SystemRole {
  DESIGNER,
  APP_USER,
  QUICK_APP_CREATOR,
  STUDIO_EDITORS,
  CONTROL_PANEL_USERS
}
