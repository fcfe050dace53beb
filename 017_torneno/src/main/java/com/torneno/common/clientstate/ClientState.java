/*
 * Describes a request's client by its mode plus optional metadata keyed by a closed set of fields,
 * readable one field at a time or as a map from field name to value.
 */
package com.torneno.common.clientstate;

import java.util.Map;

/** What the server knows of the client that sent a request: its mode and metadata it sent along. */
public interface ClientState {

  /** Metadata that a client may send. */
  enum ClientMetadataField {
    SITE_URL_STUB, SITE_PAGE_URL_STUB
  }

  ClientMode getClientMode();

  /** The value the client sent for the field, or null when it sent none. */
  String getClientMetadata(ClientMetadataField field);

  /** All metadata the client sent, by field name. */
  Map<String, String> getMetadataMap();
}
