/*
 * Passes UUID lookups to the content service given at construction and turns that service's
 * checked error into an unchecked one.
 */
package com.torneno.core.expr.portable.content;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

/** Looks content items up in the content registry. */
public class PortableContentVersionServiceImpl implements PortableContentVersionService {
  private final ContentService contentService;

  public PortableContentVersionServiceImpl(ContentService contentService) {
    this.contentService = contentService;
  }

  /** @throws AppianRuntimeException wrapping the registry's error when no item has that UUID */
  @Override
  public Long getIdByUuid(String uuid) {
    try {
      return contentService.getIdByUuid(uuid);
    } catch (InvalidContentException e) {
      // Wrapping the checked InvalidContentException lets the interface method do without a throws
      // clause; the original exception stays attached as the cause.
      throw new AppianRuntimeException(e);
    }
  }
}
