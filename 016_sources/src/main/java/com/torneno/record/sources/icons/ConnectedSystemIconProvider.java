package com.torneno.record.sources.icons;

import com.torneno.record.sources.KnownConnectedSystem;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.urn.ConnectedSystemSourceTableUrn;

import java.util.Locale;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Icons for records backed by a connected system. Every return is non-null, with the generic web
 * service icon as the last fallback.
 */
public class ConnectedSystemIconProvider implements RecordSourceIconProvider {

  Logger LOG = Logger.getLogger(ConnectedSystemIconProvider.class);

  public static final SourceIcon GENERIC_WEB_SERVICE_ICON = new ConnectedSystemSourceIcon();

  private final ConnectedSystemIconService connectedSystemIconService;

  public ConnectedSystemIconProvider(ConnectedSystemIconService connectedSystemIconService) {
    this.connectedSystemIconService = connectedSystemIconService;
  }

  @Override
  public SourceIcon get(String sourceUrn, boolean useSourceSpecificIcons) {

    if (sourceUrn == null || sourceUrn.isEmpty()) {
      return GENERIC_WEB_SERVICE_ICON;
    }

    ConnectedSystemSourceTableUrn parsedSourceUrn = ConnectedSystemSourceTableUrn.safeParse(sourceUrn);

    // check if supported well-known source e.g. Salesforce - return known icon if so
    // an icon found for the connected system itself takes precedence over the known icon
    Optional<KnownConnectedSystem> knownConnectedSystem = KnownConnectedSystem.getByUrnIdentifier(parsedSourceUrn.getConnectedSystemType());
    // Known types are resolved even when useSourceSpecificIcons is false.
    if (knownConnectedSystem.isPresent()) {
      ConnectedSystemSourceIcon knownConnectedSystemIcon = (ConnectedSystemSourceIcon) knownConnectedSystem.get().getIcon();
      // The known icon's US-English name is passed as an override, so a connected system found by
      // key keeps its own logo but shows the known system's name.
      SourceIcon iconWithOverride = connectedSystemIconService.getConnectedSystemIconFromUuid(parsedSourceUrn.getSourceSystemKey(), knownConnectedSystemIcon.getDisplayName(Locale.US));
      return iconWithOverride == null ? knownConnectedSystemIcon : iconWithOverride;
    }

    // only continue if source-specific icons requested
    if (!useSourceSpecificIcons) {
      return GENERIC_WEB_SERVICE_ICON;
    }

    // use the source to get CS template details and dynamic icon URL
    try {
      // Like the known-type branch above, this call passes the parsed source system key.
      SourceIcon sourceIcon = connectedSystemIconService.getConnectedSystemIconFromUuid(parsedSourceUrn.getSourceSystemKey());
      if (sourceIcon != null) {
        return sourceIcon;
      }
    } catch (Exception e) {
      // Failures are logged and fall through to the generic icon, so an icon problem does not fail
      // the record.
      LOG.error("Could not get icon for web service backed record.", e);
    }

    // fallback - if everything fails
    return GENERIC_WEB_SERVICE_ICON;

  }

  @Override
  public boolean handles(RecordSourceType recordSourceType, String recordSourceUuid) {
    return RecordSourceType.CONNECTED_SYSTEM.equals(recordSourceType);
  }
}
