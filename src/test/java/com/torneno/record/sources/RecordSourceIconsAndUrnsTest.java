/*
 * Checks that source-table URNs round-trip through the generator and parser for every source type,
 * and checks the RDBMS URN form table@dataSourceKey. It then checks the icon and name providers
 * for connected-system, RDBMS and expression sources. A connected system is registered first so
 * the providers can resolve its name, and the database icon depends on the program's data source
 * being PostgreSQL. Name lookups run through Steps.asAdmin.
 */
package com.torneno.record.sources;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.record.sources.icons.ConnectedSystemIconProvider;
import com.torneno.record.Steps;
import com.torneno.record.sources.icons.RecordDatabaseSourceIcon;
import com.torneno.record.sources.icons.RecordSourceIconProviderProvider;
import com.torneno.record.sources.icons.RecordSourceNameProvider;
import com.torneno.record.sources.icons.SourceIcon;
import com.torneno.record.sources.icons.TransformationSourceIcon;
import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.record.sync.SyncedTypes;

/** Jobs 39 and 40: record source icons and names, and source-table URNs. */
class RecordSourceIconsAndUrnsTest {

  /** Job 40: a URN generated for each kind of source parses back to the same source system and table. */
  @Test
  void generatedUrnsParseBack() {
    SourceTableUrnGenerator generator = bean(SourceTableUrnGenerator.class);
    SourceTableUrnParser parser = bean(SourceTableUrnParser.class);
    // Every RecordSourceType value is covered, so a type that the generator and parser do not both
    // handle fails here; the type and URN go into the failure message.
    for (RecordSourceType type : RecordSourceType.values()) {
      SourceTableUrn urn = generator.generate(type, "key-" + type, "orders");
      SourceTableUrn parsed = parser.parse(type, urn.toString());
      assertTrue(urn.isSourceEqual(parsed), type + ": " + urn);
    }
    // The RDBMS URN text is the table name, '@', then the data source key: "orders@jdbc/ds" gives
    // table "orders" and key "jdbc/ds". Text without '@' is refused with IllegalArgumentException.
    SourceTableUrn rdbms = parser.parse(RecordSourceType.RDBMS_TABLE, "orders@jdbc/ds");
    assertEquals("orders", rdbms.getTableName());
    assertEquals("jdbc/ds", rdbms.getSourceSystemKey());
    // isSourceEqual also compares the table, so the same data source with another table does not
    // match.
    assertFalse(rdbms.isSourceEqual(parser.parse(RecordSourceType.RDBMS_TABLE, "customers@jdbc/ds")));
    assertThrows(IllegalArgumentException.class, () -> parser.parse(RecordSourceType.RDBMS_TABLE, "orders"));
  }

  /**
   * Job 39: a Salesforce source shows its connected system's own logo and name, captioned as Salesforce; an
   * unknown connected-system type without source-specific icons gets the generic icon; a table of the program's
   * data source gets the icon of its database, an expression source the transformation icon; source names for filters.
   */
  @Test
  void eachKindOfSourceGetsItsIcon() throws Exception {
    String csUuid = UUID.randomUUID().toString();
    // Registers a connected system under a random uuid, so reruns do not clash, with the name the
    // icon and filter lookups are expected to return.
    bean(ConnectedSystemService.class).add(new ConnectedSystemData(csUuid, "Sales Org", "template-x", 42L));
    RecordSourceIconProviderProvider providers = bean(RecordSourceIconProviderProvider.class);
    // The generated connected-system URN carries the registered uuid and table "Account"; the
    // provider is picked by the record type, source type and URN.
    String salesforce = bean(SourceTableUrnGenerator.class).generate(RecordSourceType.CONNECTED_SYSTEM, csUuid, "Account").toString();
    SourceIcon icon = providers.getRecordSourceIconProvider("rt", RecordSourceType.CONNECTED_SYSTEM, salesforce).get(salesforce, false);
    // The icon URI points at content served under the REST path, and its display name is the
    // connected system's own name.
    assertTrue(icon.getUri().startsWith("/rest/a/content/latest/"), icon.getUri());
    assertEquals("Sales Org", icon.getDisplayName(Locale.US));
    assertEquals("Source: Salesforce", icon.getCaption(Locale.US));

    // A URN whose connected-system kind is not recognised gets the shared generic icon; assertSame
    // checks that it is that exact instance.
    String other = "urn:appian:record:source:connected-systems:custom:" + csUuid + ":Account";
    assertSame(ConnectedSystemIconProvider.GENERIC_WEB_SERVICE_ICON,
        providers.getRecordSourceIconProvider("rt", RecordSourceType.CONNECTED_SYSTEM, other).get(other, false));
    // With true as the second argument, the provider returns an icon whose display name is still
    // the connected system's name.
    assertEquals("Sales Org", providers.getRecordSourceIconProvider("rt", RecordSourceType.CONNECTED_SYSTEM, other)
        .get(other, true).getDisplayName(Locale.US));

    // A table on the program's own data source yields the database icon, compared by equals with a
    // PostgreSQL icon.
    String table = "orders@" + SyncedTypes.DATA_SOURCE;
    SourceIcon database = providers.getRecordSourceIconProvider("rt", RecordSourceType.RDBMS_TABLE, table).get(table, true);
    assertEquals(new RecordDatabaseSourceIcon(DatabaseType.POSTGRESQL), database);
    assertEquals("PostgreSQL", database.getDisplayName(Locale.US));
    // An expression source's key is passed both to select the provider and to get the icon, and
    // the result equals a new transformation icon.
    assertEquals(new TransformationSourceIcon(),
        providers.getRecordSourceIconProvider("rt", RecordSourceType.EXPRESSION, "rule-uuid").get("rule-uuid", true));

    RecordSourceNameProvider names = bean(RecordSourceNameProvider.class);
    // For a connected system, the filter-choice name is the connected system's name.
    assertEquals("Sales Org", Steps.asAdmin(() -> names.getSourceNameForFilterChoice(RecordSourceType.CONNECTED_SYSTEM, salesforce, icon)));
    // For an RDBMS URN, the filter-choice name is expected to be the data source key after
    // "jdbc/": "orders@jdbc/Sales" gives "Sales".
    assertEquals("Sales", Steps.asAdmin(() -> names.getSourceNameForFilterChoice(RecordSourceType.RDBMS_TABLE, "orders@jdbc/Sales", null)));
  }
}
