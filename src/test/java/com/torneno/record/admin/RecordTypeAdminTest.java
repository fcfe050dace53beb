/*
 * Drives each record type admin action over HTTP as the administrator and checks every outcome
 * text. It then reads the stored record type back through RecordTypeService to check the change.
 * Each test makes its own record type with a random stub, so tests share the running program but
 * no data. Nested objects are addressed by the ids or hash codes that a read returns. A new read
 * is therefore needed after each change before the next request can name them.
 */
package com.torneno.record.admin;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.RunningProgram.post;
import static com.torneno.record.Steps.ADMIN;
import static com.torneno.record.Steps.asAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.torneno.common.query.Filter;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.Steps;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.RecordType;
import com.torneno.record.persistence.RecordTypeDao.View;
import com.torneno.record.service.RecordTypeService;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.acl.Roles;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.process.ProcessEngineStandIn;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.type.TypedValue;

/** Jobs 1-5: the record type admin actions over HTTP, read back through the record type service. */
class RecordTypeAdminTest {
  /**
   * Reads the full view as the administrator, so the admin's own rights never hide what the action
   * stored.
   */
  private static RecordType read(long id) throws Exception {
    return asAdmin(() -> bean(RecordTypeService.class).get(id, View.Full));
  }

  private static long newRecordType() throws Exception {
    return Steps.newRecordType("srcType=None");
  }

  @Test
  void createsUpdatesAndDeletesARecordType() throws Exception {
    long id = newRecordType();
    String stub = read(id).getUrlStub();
    // "Orders" is the plural name that Steps.newRecordType always sends.
    assertEquals("Orders", read(id).getPluralName());

    // The update posts the whole form again, keeping the type's own stub so that the stub check
    // does not refuse it.
    assertEquals("200 success", post(ADMIN, "/admin/updateRecordType.do",
        "id=" + id + "&name=Purchase&pluralName=Purchases&description=d&urlStub=" + stub + "&srcType=None"));
    assertEquals("Purchases", read(id).getPluralName());

    assertEquals("200 success", post(ADMIN, "/admin/deleteRecordType.do", "id=" + id));
    // Once the type is deleted, the read fails with ObjectNotFoundException instead of returning
    // an empty type.
    assertThrows(ObjectNotFoundException.class, () -> read(id));
  }

  @Test
  void managesDashboards() throws Exception {
    long id = newRecordType();
    assertEquals("200 success", post(ADMIN, "/admin/createDashboard.do", "recordTypeId=" + id + "&nameExpr=\"Lines\"&uiExpr=a!textField()&visibilityExpr=true()"));
    assertEquals("200 success", post(ADMIN, "/admin/createDashboard.do", "recordTypeId=" + id + "&nameExpr=\"Notes\"&uiExpr=a!textField()&visibilityExpr=true()"));
    List<DetailViewCfg> dashboards = read(id).getDetailViewCfgs();
    // The new type already has one detail view from its dashboard expression. Two creates make
    // three, with Lines at index 1 and Notes at index 2.
    assertEquals(3, dashboards.size());
    long lines = dashboards.get(1).getId();
    long notes = dashboards.get(2).getId();

    assertEquals("200 success", post(ADMIN, "/admin/updateDashboard.do", "recordTypeId=" + id + "&id=" + lines + "&nameExpr=\"Order+lines\"&uiExpr=a!textField()&visibilityExpr=true()"));
    // Direction -1 moves Notes up one place: [first, Lines, Notes] becomes [first, Notes, Lines].
    assertEquals("200 success", post(ADMIN, "/admin/reorderDashboard.do", "recordTypeId=" + id + "&id=" + notes + "&direction=-1"));
    dashboards = read(id).getDetailViewCfgs();
    assertEquals(List.of(notes, lines), List.of(dashboards.get(1).getId(), dashboards.get(2).getId()));
    // The form value "Order+lines" is decoded to "Order lines" when the form is read.
    assertTrue(dashboards.get(2).getNameExpr().contains("Order lines"), dashboards.get(2).getNameExpr());
    // A second move up gives [Notes, first, Lines], so Notes ends at index 0.
    assertEquals("200 success", post(ADMIN, "/admin/reorderDashboard.do", "recordTypeId=" + id + "&id=" + notes + "&direction=-1"));
    assertEquals(notes, read(id).getDetailViewCfgs().get(0).getId());

    assertEquals("200 success", post(ADMIN, "/admin/deleteDashboard.do", "recordTypeId=" + id + "&id=" + notes));
    // Deleting Notes leaves [first, Lines]; skip(1) drops the detail view made at creation.
    assertEquals(List.of(lines), read(id).getDetailViewCfgs().stream().skip(1).map(DetailViewCfg::getId).collect(Collectors.toList()));
  }

  @Test
  void managesFacetsAndFacetOptions() throws Exception {
    long id = newRecordType();
    // The initial option fields make the facet's first option at the same time as the facet
    // itself.
    assertEquals("200 success", post(ADMIN, "/admin/createFacet.do", "recordTypeId=" + id
        + "&name=Status&orderIndex=1&labelExpr=\"Status\"&recordField=status&initialOptionLabelExpr=\"Open\"&initialOperator=in&initialValue1=\"open\""));
    FieldCfg facet = read(id).getFieldCfgs().iterator().next();
    assertEquals("Status", facet.getName());
    assertEquals(1, facet.getFacetOptions().size());

    assertEquals("200 success", post(ADMIN, "/admin/updateFacet.do", "recordTypeId=" + id + "&facetId=" + facet.getId()
        + "&name=State&orderIndex=1&labelExpr=\"State\"&recordField=state"));
    assertEquals("200 success", post(ADMIN, "/admin/createFacetOption.do", "recordTypeId=" + id + "&facetId=" + facet.getId()
        + "&optionLabelExpr=\"Closed\"&operator=in&value1=\"closed\""));
    facet = read(id).getFieldCfgs().iterator().next();
    assertEquals("state", facet.getSourceRef());
    assertEquals(2, facet.getFacetOptions().size());
    // Index 0 is taken to be the option made together with the facet.
    long option = facet.getFacetOptions().get(0).getId();

    // "not+in" decodes to "not in", which is stored as the NOT_IN operator.
    assertEquals("200 success", post(ADMIN, "/admin/updateFacetOption.do", "recordTypeId=" + id + "&facetId=" + facet.getId()
        + "&facetOptionId=" + option + "&optionLabelExpr=\"Opened\"&operator=not+in&value1=\"closed\""));
    assertEquals("NOT_IN", read(id).getFieldCfgs().iterator().next().getFacetOptions().get(0).getFacetOperator().name());
    assertEquals("200 success", post(ADMIN, "/admin/deleteFacetOption.do", "recordTypeId=" + id + "&facetId=" + facet.getId() + "&facetOptionId=" + option));
    assertEquals(1, read(id).getFieldCfgs().iterator().next().getFacetOptions().size());

    // Deleting the facet leaves no field configs at all.
    assertEquals("200 success", post(ADMIN, "/admin/deleteFacet.do", "recordTypeId=" + id + "&facetId=" + facet.getId()));
    assertTrue(read(id).getFieldCfgs().isEmpty());
  }

  @Test
  void managesDefaultFilters() throws Exception {
    long id = newRecordType();
    // %3D is "=", encoded so it does not split the name=value pair of the form.
    assertEquals("200 success", post(ADMIN, "/admin/createDefaultFilter.do", "recordTypeId=" + id + "&field=status&operator=%3D&valueExpression=\"open\""));
    Filter<TypedValue> filter = read(id).getDefaultFilters().get(0);
    assertEquals("status", filter.getField());

    // A default filter has no id and is named by its hashCode. The hash must come from a fresh
    // read, which is why the filter is read again before the delete below.
    assertEquals("200 success", post(ADMIN, "/admin/updateDefaultFilter.do", "recordTypeId=" + id + "&filterHashCode=" + filter.hashCode()
        + "&field=state&operator=%3C%3E&valueExpression=\"closed\""));
    filter = read(id).getDefaultFilters().get(0);
    assertEquals("state <>", filter.getField() + " " + filter.getOperator().getSymbol());

    assertEquals("200 success", post(ADMIN, "/admin/deleteDefaultFilter.do", "recordTypeId=" + id + "&filterHashCode=" + filter.hashCode()));
    assertTrue(read(id).getDefaultFilters().isEmpty());
  }

  @Test
  void managesRelatedActions() throws Exception {
    ProcessEngineStandIn processes = bean(ProcessEngineStandIn.class);
    String approve = UUID.randomUUID().toString();
    String reject = UUID.randomUUID().toString();
    processes.addProcessModel(new ProcessModel(9001L, approve, LocaleString.of(Locale.US, "Approve"), LocaleString.of(Locale.US, "")));
    processes.addProcessModel(new ProcessModel(9002L, reject, LocaleString.of(Locale.US, "Reject"), LocaleString.of(Locale.US, "")));
    long id = newRecordType();

    // targetId is the process model id (9001), and the stored target is that model's UUID.
    assertEquals("200 success", post(ADMIN, "/admin/createRelatedAction.do", "recordTypeId=" + id + "&targetId=9001&contextExpression={order:rv!record}"));
    long action = read(id).getRelatedActionCfgs().get(0).getId();
    assertEquals(approve, read(id).getRelatedActionCfgs().get(0).getTarget().getUuid());

    assertEquals("200 success", post(ADMIN, "/admin/updateRelatedAction.do", "recordTypeId=" + id + "&relatedActionId=" + action + "&targetId=9002&contextExpression={}"));
    assertEquals(reject, read(id).getRelatedActionCfgs().get(0).getTarget().getUuid());

    assertEquals("200 success", post(ADMIN, "/admin/deleteRelatedAction.do", "recordTypeId=" + id + "&relatedActionId=" + action));
    assertTrue(read(id).getRelatedActionCfgs().isEmpty());
  }

  @Test
  void refusesATakenUrlStubAndAnUpdateByAViewer() throws Exception {
    long id = newRecordType();
    RecordType rt = read(id);
    // A taken stub is not reported as "200 error". The form comes back as "200 prepare", naming
    // duplicateUrlStub.
    String taken = post(ADMIN, "/admin/createRecordType.do", "name=Copy&pluralName=Copies&description=d&urlStub=" + rt.getUrlStub() + "&srcType=None");
    assertTrue(taken.startsWith("200 prepare") && taken.contains("duplicateUrlStub"), taken);

    // Changing the role map is done as the administrator. viewer3 gets only the viewer role, and
    // the lambda returns null to satisfy Callable.
    asAdmin(() -> {
      bean(RecordTypeService.class).setRoleMap(id, RoleMap.builder()
          .entries(List.of(new RoleMapEntry(Roles.RECORD_TYPE_VIEWER, List.of("viewer3"), null))).build());
      return null;
    });
    // A viewer's update is answered "200 error", and the read below shows the name still "Order".
    assertEquals("200 error", post("viewer3", "/admin/updateRecordType.do",
        "id=" + id + "&name=Mine&pluralName=Mine&description=d&urlStub=" + rt.getUrlStub() + "&srcType=None"));
    assertEquals("Order", read(id).getName());
  }

  @Test
  void letsEveryoneViewAPublicRecordType() throws Exception {
    // isPublic=true lets a user with no entry in the role map read the summary view.
    long id = Steps.newRecordType("srcType=None&isPublic=true");
    assertEquals(id, Steps.as("anyone", () -> bean(RecordTypeService.class).get(id, View.Summary)).getId());
  }
}
