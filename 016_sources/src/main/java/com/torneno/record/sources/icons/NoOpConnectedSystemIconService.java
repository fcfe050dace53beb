/*
 * Returns null from every method. Each shown caller treats null as not found and falls back to a
 * known, generic or plain database icon.
 */
package com.torneno.record.sources.icons;

public class NoOpConnectedSystemIconService implements ConnectedSystemIconService {
  @Override
  public SourceIcon getConnectedSystemIconFromUuid(String connectedSystemUuid) {
    return null;
  }

  @Override
  public SourceIcon getConnectedSystemIconFromUuid(String connectedSystemUuid, String connectedSystemDisplayName) {
    return null;
  }

  @Override
  public String getConnectedSystemDisplayName(String connectedSystemUuid) {
    return null;
  }
}
