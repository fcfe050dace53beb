// Stand-in for the host content registry: objects by id, each with numbered versions.
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

/** Stand-in for the host content registry: objects by id, each with numbered versions. */
public interface ContentService {
  /** The object's version, or its current one for {@link ContentConstants#VERSION_CURRENT}. */
  Content getVersion(Long id, Integer version) throws InvalidContentException, InvalidVersionException;

  /** The id of the object that has a version with that uuid. */
  Long getIdByUuid(String uuid) throws InvalidContentException;
}
