// Stand-in for the host's cache of connected systems read from the registry, by uuid.
package com.torneno.connectedsystems.contracts;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.torneno.connectedsystems.data.ConnectedSystemData;

/** Stand-in for the host's cache of connected systems read from the registry, by uuid. */
public class ConnectedSystemCache {
  private final Map<String, ConnectedSystemData> byUuid = new ConcurrentHashMap<>();

  public Optional<ConnectedSystemData> get(String uuid) {
    return Optional.ofNullable(uuid == null ? null : byUuid.get(uuid));
  }

  public void put(ConnectedSystemData connectedSystem) {
    byUuid.put(connectedSystem.getUuid(), connectedSystem);
  }
}
