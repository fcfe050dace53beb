/*
 * Checks read access to a data store by fetching the current version of its content object,
 * turning any failure of that fetch into a PrivilegeException.
 */
package com.torneno.type.external.config;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;

/** Decides whether the current user may use a data store: its content object must be readable. */
public class PersistedDataStoreConfigSecurityResolver {
  private final ContentService contentService;

  public PersistedDataStoreConfigSecurityResolver(ContentService contentService) {
    this.contentService = contentService;
  }

  public void checkReadAccess(PersistedDataStoreConfig config) throws PrivilegeException {
    try {
      // The fetched version is discarded; only whether the call throws matters, and the
      // AppianException is kept as the cause.
      contentService.getVersion(config.getId(), ContentConstants.VERSION_CURRENT);
    } catch (AppianException e) {
      PrivilegeException pe = new PrivilegeException("No access to data store " + config.getName());
      pe.initCause(e);
      throw pe;
    }
  }
}
