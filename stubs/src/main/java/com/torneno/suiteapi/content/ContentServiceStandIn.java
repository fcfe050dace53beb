// Stand-in for the host content registry, in memory: the versions of each object that it is given,
// numbered from 0 in the order added; the last one added is current.
package com.torneno.suiteapi.content;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

/**
 * Stand-in for the host content registry, in memory: the versions of each object that it is given,
 * numbered from 0 in the order added; the last one added is current.
 */
public class ContentServiceStandIn implements ContentService {
  private final Map<Long, List<Content>> versionsById = new ConcurrentHashMap<>();

  public void addVersion(Content content) {
    versionsById.computeIfAbsent(content.getId(), k -> new CopyOnWriteArrayList<>()).add(content);
  }

  @Override
  public Content getVersion(Long id, Integer version) throws InvalidContentException, InvalidVersionException {
    List<Content> versions = id == null ? null : versionsById.get(id);
    if (versions == null || versions.isEmpty()) {
      throw new InvalidContentException("No content with id " + id);
    }
    if (version == null || ContentConstants.VERSION_CURRENT.equals(version)) {
      return versions.get(versions.size() - 1);
    }
    if (version < 0 || version >= versions.size()) {
      throw new InvalidVersionException("Content " + id + " has no version " + version);
    }
    return versions.get(version);
  }

  @Override
  public Long getIdByUuid(String uuid) throws InvalidContentException {
    for (Map.Entry<Long, List<Content>> e : versionsById.entrySet()) {
      for (Content c : e.getValue()) {
        if (c.getUuid().equals(uuid)) {
          return e.getKey();
        }
      }
    }
    throw new InvalidContentException("No content with uuid " + uuid);
  }
}
