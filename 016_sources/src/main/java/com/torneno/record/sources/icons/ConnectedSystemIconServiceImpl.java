package com.torneno.record.sources.icons;

import com.torneno.connectedsystems.contracts.ConnectedSystemCache;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.services.ConnectedSystemTemplateLogoProvider;
import com.torneno.core.Constants;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;

import java.util.Optional;

/**
 * Resolves connected system data from the cache first, then from the service, and builds an icon
 * from its custom or template logo.
 */
public class ConnectedSystemIconServiceImpl implements ConnectedSystemIconService {

  private final ConnectedSystemService connectedSystemService;
  private final ConnectedSystemCache connectedSystemCache;
  private final PortableOpaqueUrlBuilder opaqueUrlBuilder;
  private final ConnectedSystemTemplateLogoProvider connectedSystemTemplateLogoProvider;

  public ConnectedSystemIconServiceImpl(
      ConnectedSystemService connectedSystemService,
      ConnectedSystemCache connectedSystemCache,
      PortableOpaqueUrlBuilder opaqueUrlBuilder,
      ConnectedSystemTemplateLogoProvider connectedSystemTemplateLogoProvider) {
    this.connectedSystemService = connectedSystemService;
    this.connectedSystemCache = connectedSystemCache;
    this.opaqueUrlBuilder = opaqueUrlBuilder;
    this.connectedSystemTemplateLogoProvider = connectedSystemTemplateLogoProvider;
  }

  /**
   * Given the UUID of a connected system, return an icon containing the
   * appropriate logo (either default or custom), generic icon, or null if
   * an error occurs
   * @param connectedSystemUuid the uuid of the connected system
   * @return the icon, or null if not found or an error occurs
   */
  @Override
  public SourceIcon getConnectedSystemIconFromUuid(String connectedSystemUuid) {
    return getConnectedSystemIconFromUuid(connectedSystemUuid, null);
  }

  /**
   * Given a UUID of a connected system, return an icon containing the
   * appropriate logo (either default or custom), generic icon, or null if
   * an error occurs
   * @param connectedSystemUuid the uuid of the connected system
   * @param connectedSystemDisplayNameOverride optional display name of the connected system
   *                                          if not provided, the display name from service will be used
   * @return an icon containing the appropriate logo (custom or generic), or null
   */
  @Override
  public SourceIcon getConnectedSystemIconFromUuid(String connectedSystemUuid, String connectedSystemDisplayNameOverride) {
    // Any exception from the cache, the service or the URL building yields null, so callers see
    // the same result for "not found" and "failed".
    try {
      Optional<ConnectedSystemData> connectedSystemDataOptional = getConnectedSystemData(connectedSystemUuid);
      if (!connectedSystemDataOptional.isPresent()) {
        return null;
      }

      ConnectedSystemData connectedSystem = connectedSystemDataOptional.get();
      String iconUrl = getIconUrl(connectedSystem);
      if (iconUrl == null) {
        // The system was found but has no logo URL, so the shared generic icon is returned. Null
        // is left to mean missing data or an error.
        return ConnectedSystemIconProvider.GENERIC_WEB_SERVICE_ICON;
      }

      // The second name is always the connected system's own name, even when the first one is
      // overridden.
      return new ConnectedSystemSourceIcon(
          iconUrl,
          connectedSystemDisplayNameOverride == null ? connectedSystem.getDisplayName() : connectedSystemDisplayNameOverride,
          connectedSystem.getDisplayName());
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Gets the display name of the connected system
   * @param connectedSystemUuid the uuid of the connected system
   * @return the display name of the connected system or null if not found
   */
  @Override
  public String getConnectedSystemDisplayName(String connectedSystemUuid) {
    try {
      Optional<ConnectedSystemData> connectedSystemData = getConnectedSystemData(connectedSystemUuid);
      // Both a missing system and an exception give null.
      return connectedSystemData.map(ConnectedSystemData::getDisplayName).orElse(null);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * On a cache miss the service is asked, and only a found system is cached. An unknown UUID
   * therefore reaches the service on every lookup.
   */
  private Optional<ConnectedSystemData> getConnectedSystemData(String connectedSystemUuid) {
    Optional<ConnectedSystemData> connectedSystemDataOptional = connectedSystemCache.get(connectedSystemUuid);
    if (!connectedSystemDataOptional.isPresent()) {
      connectedSystemDataOptional = connectedSystemService.getConnectedSystemByUuid(connectedSystemUuid);
      if (connectedSystemDataOptional.isPresent()) {
        connectedSystemCache.put(connectedSystemDataOptional.get());
      }
    }
    return connectedSystemDataOptional;
  }

  private String getIconUrl(ConnectedSystemData connectedSystem) throws Exception {
    // If the CS uses a custom logo - use this URL
    Long logoId = connectedSystem.getLogoId();
    if (logoId != null) {
      // The logo's content id is only exposed in opaque form, built for the current version.
      String opaqueId = opaqueUrlBuilder.makeContentIdOpaque(logoId, Constants.VERSION_CURRENT);
      // The result has the form "/rest/a/content/latest/<opaque
      // id>/thumbnail/o;maxWidth=150;maxHeight=150;", a thumbnail capped at 150 by 150.
      return "/rest/a/content/latest/" + opaqueId + "/thumbnail/o;maxWidth=150;maxHeight=150;";
    }
    // If the CS does not use a custom logo- check for default logo
    return connectedSystemTemplateLogoProvider.get(connectedSystem.getConnectedSystemTemplateId());
  }
}
