/*
 * Labels icons for RDBMS tables that belong to a connected-system database with that system's
 * display name. handles accepts only RDBMS_TABLE URNs that parse to such a database. get then
 * takes the base icon from the delegate provider and reads the source system key from the parsed
 * URN. It looks up the display name through the icon service.
 */
package com.torneno.record.sources.icons;

import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsSourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnParser;

public class ConnectedSystemDatabaseIconProvider implements RecordSourceIconProvider {

  private final ConnectedSystemIconService connectedSystemIconService;
  private final RecordSourceIconProvider rdbmsRecordSourceIconProvider;
  private final SourceTableUrnParser sourceTableUrnParser;

  public ConnectedSystemDatabaseIconProvider(
          ConnectedSystemIconService connectedSystemIconService,
          RecordSourceIconProvider rdbmsRecordSourceIconProvider,
          SourceTableUrnParser sourceTableUrnParser) {
    this.connectedSystemIconService = connectedSystemIconService;
    this.rdbmsRecordSourceIconProvider = rdbmsRecordSourceIconProvider;
    this.sourceTableUrnParser = sourceTableUrnParser;
  }

  @Override
  public SourceIcon get(String sourceIdentifier, boolean useSourceSpecificIcons) {
    // The cast requires the delegate to return a RecordDatabaseSourceIcon.
    RecordDatabaseSourceIcon rdbmsSourceIcon = (RecordDatabaseSourceIcon) rdbmsRecordSourceIconProvider.get(sourceIdentifier, useSourceSpecificIcons);
    // Unlike handles, this parse is not guarded, so get relies on handles having accepted the
    // identifier.
    SourceTableUrn parsedConnectedSystemSourceUrn = sourceTableUrnParser.parse(RecordSourceType.RDBMS_TABLE, sourceIdentifier);

    String connectedSystemUuid = parsedConnectedSystemSourceUrn.getSourceSystemKey();
    // A null result means the system was not found or the lookup failed, and the plain database
    // icon is kept.
    String displayName = connectedSystemIconService.getConnectedSystemDisplayName(connectedSystemUuid);

    if (displayName != null) {
      // The display name fills both name arguments of the wrapped icon.
      return new ConnectedSystemDatabaseIcon(rdbmsSourceIcon, displayName, displayName);
    }
    
    return rdbmsSourceIcon;
  }

  @Override
  public boolean handles(RecordSourceType recordSourceType, String recordSourceUuid) {
    if (RecordSourceType.RDBMS_TABLE == recordSourceType) {
      try {
        // A parse rejected with IllegalArgumentException counts as not handled.
        RdbmsSourceTableUrn parsedUrn = (RdbmsSourceTableUrn) sourceTableUrnParser.parse(recordSourceType, recordSourceUuid);
        return parsedUrn.isConnectedSystemDatabase();
      } catch (IllegalArgumentException e) {
        return false;
      }
    }

    return false;
  }

}
