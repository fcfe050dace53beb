package com.torneno.record.sources.icons;

/**
 * Looks up icons and display names of connected systems by UUID.
 */
public interface ConnectedSystemIconService {
  SourceIcon getConnectedSystemIconFromUuid(String connectedSystemUuid);
  /**
   * A non-null override replaces only the shown name; null keeps the connected system's own name.
   */
  SourceIcon getConnectedSystemIconFromUuid(String connectedSystemUuid, String connectedSystemDisplayNameOverride);

  /**
   * Gets the display name of the connected system
   * @param connectedSystemUuid the uuid of the connected system
   * @return the display name of the connected system or null if not found
   */
    String getConnectedSystemDisplayName(String connectedSystemUuid);
}
