// Stand-in for the host connected-systems registry, in memory: the connected systems it is given,
// by uuid.
package com.torneno.connectedsystems.contracts;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.torneno.connectedsystems.data.ConnectedSystemData;

/** Stand-in for the host connected-systems registry, in memory: the connected systems it is given, by uuid. */
public class ConnectedSystemService {
  private final Map<String, ConnectedSystemData> byUuid = new ConcurrentHashMap<>();

  public void add(ConnectedSystemData connectedSystem) {
    byUuid.put(connectedSystem.getUuid(), connectedSystem);
  }

  public Optional<ConnectedSystemData> getConnectedSystemByUuid(String uuid) {
    return Optional.ofNullable(uuid == null ? null : byUuid.get(uuid));
  }
}
