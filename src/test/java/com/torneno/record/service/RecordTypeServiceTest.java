/*
 * Checks the record type service's reads, suggestions, queries, updates, deletes and stats against
 * the role map. Record types are created over HTTP with Steps.newRecordType, and roles are granted
 * either by setRoleMap as admin or by group fields in the admin form. The service is then called
 * as named users through as(user, ...). Names carry random suffixes so suggestions and name
 * queries find only this test's type, and stats are compared as before-and-after differences.
 */
package com.torneno.record.service;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.Steps.as;
import static com.torneno.record.Steps.asAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.Query;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeDescriptor;
import com.torneno.record.domain.RecordTypeStats;
import com.torneno.record.persistence.RecordTypeDao.View;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.acl.Roles;
import com.torneno.record.Steps;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.personalization.GroupServiceStandIn;
import com.torneno.suiteapi.process.ProcessEngineStandIn;
import com.torneno.suiteapi.process.ProcessModel;

/** Job 6: the record type service's reads, search, suggestions and stats, with its role checks. */
class RecordTypeServiceTest {
  private final RecordTypeService rts = bean(RecordTypeService.class);

  /** A process-backed record type, created over HTTP with the admin form's fields given. */
  private long processRecordTypeFromForm(String fields) throws Exception {
    // A process model with a random id below one million is added to ProcessEngineStandIn so the
    // form's modelId refers to an existing model.
    long modelId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000);
    bean(ProcessEngineStandIn.class).addProcessModel(new ProcessModel(modelId, UUID.randomUUID().toString(),
        LocaleString.of(Locale.US, "Model"), LocaleString.of(Locale.US, "")));
    return Steps.newRecordType(fields + "&srcType=ProcessModel&modelId=" + modelId);
  }

  /** A process-backed record type named name, created over HTTP, that the viewer may see. */
  private long processRecordType(String name, String viewer) throws Exception {
    long id = processRecordTypeFromForm("name=" + name);
    asAdmin(() -> {
      // Only the named user holds the viewer role, and no group is given.
      rts.setRoleMap(id, RoleMap.builder().entries(List.of(new RoleMapEntry(Roles.RECORD_TYPE_VIEWER, List.of(viewer), null))).build());
      return null;
    });
    return id;
  }

  @Test
  void getsSuggestsAndCountsRecordTypesForTheirViewers() throws Exception {
    // Stats are read before creating, because other tests add record types too; only an increase
    // of 1 is asserted.
    RecordTypeStats before = asAdmin(rts::getRecordTypeStats);
    String name = "Ticket" + UUID.randomUUID().toString().substring(0, 6);
    long id = processRecordType(name, "viewer1");

    assertEquals(name, as("viewer1", () -> rts.get(id, View.Summary)).getName());
    // The prefix is "Ticket" followed by two random characters, which is enough for viewer1 to be
    // suggested exactly this type.
    assertEquals(List.of(id), as("viewer1", () -> rts.suggest(name.substring(0, 8), 10)).stream()
        .map(RecordTypeDescriptor::getId).collect(Collectors.toList()));
    assertTrue(as("viewer1", rts::getAllNonSystemRecordTypes).stream().anyMatch(rt -> rt.getId().equals(id)));
    RecordTypeStats after = asAdmin(rts::getRecordTypeStats);
    assertEquals(before.getProcessModelRecordTypeCount() + 1, after.getProcessModelRecordTypeCount());
    assertEquals(before.getRecordTypeCount() + 1, after.getRecordTypeCount());
  }

  @Test
  void keepsRecordTypesFromUsersWithoutTheRole() throws Exception {
    String name = "Secret" + UUID.randomUUID().toString().substring(0, 6);
    long id = processRecordType(name, "viewer2");

    // A user without a role is refused the summary and gets no suggestions, even for the exact
    // name.
    assertThrows(InsufficientPrivilegesException.class, () -> as("stranger", () -> rts.get(id, View.Summary)));
    assertTrue(as("stranger", () -> rts.suggest(name, 10)).isEmpty());
    RecordType seen = as("viewer2", () -> rts.get(id, View.Full));
    seen.setDescription("changed");
    // The viewer role allows reading the full view but neither update nor delete.
    assertThrows(InsufficientPrivilegesException.class, () -> as("viewer2", () -> rts.update(seen)));
    assertThrows(InsufficientPrivilegesException.class, () -> as("viewer2", () -> { rts.delete(id); return null; }));
    // The description is still "d", as at creation, so the refused update wrote nothing.
    assertEquals("d", asAdmin(() -> rts.get(id, View.Summary)).getDescription());

    String uuid = seen.getUuid();
    // The query selects only uuid for an exact name match, which hits this test's type alone.
    Query<?> byName = GenericQuery.builder().select("uuid").criteria(new Filter<>("name", FilterOperator.EQUALS, name))
        .page(new PagingInfo(0, 10)).build();
    assertEquals(List.of(Map.of("uuid", uuid)), as("viewer2", () -> rts.query(byName)).getRows());
    assertEquals(List.of(), as("stranger", () -> rts.query(byName)).getRows());
    // Knowing the uuid does not help the stranger, because the column lookup by uuid also returns
    // no rows.
    assertEquals(List.of(), as("stranger", () -> rts.getColumnsByUuid(Set.of(uuid), new PagingInfo(0, 10), List.of("name"))).getRows());
  }

  @Test
  void grantsTheAdminFormsGroupRolesToTheGroupsMembers() throws Exception {
    // Group 41's only member is groupViewer and group 42's only member is groupEditor; the form
    // fields below grant those groups the viewer and editor roles.
    bean(GroupServiceStandIn.class).setMembers(41L, Set.of("groupViewer"));
    bean(GroupServiceStandIn.class).setMembers(42L, Set.of("groupEditor"));
    String name = "Shared" + UUID.randomUUID().toString().substring(0, 6);
    long id = processRecordTypeFromForm("name=" + name + "&viewerGroupId=41&editorGroupId=42");

    assertEquals(name, as("groupViewer", () -> rts.get(id, View.Summary)).getName());
    assertEquals(List.of(id), as("groupViewer", () -> rts.suggest(name, 10)).stream()
        .map(RecordTypeDescriptor::getId).collect(Collectors.toList()));
    RecordType seen = as("groupEditor", () -> rts.get(id, View.Full));
    seen.setDescription("changed");
    // The editor group's role allows the update, and admin then reads back "changed".
    as("groupEditor", () -> rts.update(seen));
    assertEquals("changed", asAdmin(() -> rts.get(id, View.Summary)).getDescription());
    assertThrows(InsufficientPrivilegesException.class, () -> as("stranger", () -> rts.get(id, View.Summary)));
  }
}
