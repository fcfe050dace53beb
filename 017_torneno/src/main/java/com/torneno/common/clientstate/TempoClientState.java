/*
 * Client state whose mode is always TEMPO, holding copied metadata in an EnumMap; equality and
 * hashing use the metadata alone.
 */
package com.torneno.common.clientstate;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The state of a Tempo client, with the metadata fields it sent. */
public final class TempoClientState implements ClientState {
  private final Map<ClientMetadataField, String> metadata = new EnumMap<>(ClientMetadataField.class);

  public TempoClientState() {
  }

  public TempoClientState(Map<ClientMetadataField, String> metadata) {
    // The entries are copied, so later changes to the caller's map are not seen here.
    this.metadata.putAll(metadata);
  }

  @Override
  public ClientMode getClientMode() {
    return ClientMode.TEMPO;
  }

  @Override
  public String getClientMetadata(ClientMetadataField field) {
    return metadata.get(field);
  }

  @Override
  public Map<String, String> getMetadataMap() {
    // EnumMap iterates in declaration order and LinkedHashMap keeps that order, so SITE_URL_STUB
    // always comes before SITE_PAGE_URL_STUB; each call returns a new map.
    Map<String, String> byName = new LinkedHashMap<>();
    metadata.forEach((field, value) -> byName.put(field.name(), value));
    return byName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TempoClientState && metadata.equals(((TempoClientState) o).metadata);
  }

  @Override
  public int hashCode() {
    return metadata.hashCode();
  }
}
