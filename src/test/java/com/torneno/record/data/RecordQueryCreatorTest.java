/*
 * Builds a record type with one Status facet holding two options through the admin actions, then
 * loads it with its facets evaluated. It checks that RecordQueryCreator turns one selected option
 * into query criteria, and that the two converters build user and designer DTOs from it. The
 * selection is made by facet option id, taken from the evaluated record type, and the criteria are
 * checked through their string form.
 */
package com.torneno.record.data;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.RunningProgram.post;
import static com.torneno.record.Steps.ADMIN;
import static com.torneno.record.Steps.asAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.torneno.common.query.Facet;
import com.torneno.common.query.FacetOption;
import com.torneno.common.query.Query;
import com.torneno.convert.record.RTFacetsToUserDtoRTItemConverter;
import com.torneno.convert.record.RecordTypeToDtoConverter;
import com.torneno.record.Steps;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.record.persistence.RecordTypeDao.View;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.type.TypedValue;

/** Job 9: a record type's evaluated facets turned into a query and into user and designer DTOs. */
class RecordQueryCreatorTest {

  @Test
  void turnsSelectedFacetOptionsIntoAQueryAndTheRecordTypeIntoDtos() throws Exception {
    long id = Steps.newRecordType("srcType=None");
    RecordTypeService rts = bean(RecordTypeService.class);
    // Creating the facet also makes its first option, Open.
    assertEquals("200 success", post(ADMIN, "/admin/createFacet.do", "recordTypeId=" + id
        + "&name=Status&orderIndex=1&labelExpr=\"Status\"&recordField=status&initialOptionLabelExpr=\"Open\"&initialOperator=in&initialValue1=\"open\""));
    long facetId = asAdmin(() -> rts.get(id, View.Full)).getFieldCfgs().iterator().next().getId();
    assertEquals("200 success", post(ADMIN, "/admin/createFacetOption.do", "recordTypeId=" + id + "&facetId=" + facetId
        + "&optionLabelExpr=\"Closed\"&operator=in&value1=\"closed\""));
    String stub = asAdmin(() -> rts.get(id, View.Summary)).getUrlStub();

    // Looked up by stub so that the facet expressions come back evaluated, with options and their
    // ids.
    RecordTypeWithFacets rt = asAdmin(() -> rts.findByUrlStubWithFacets(stub));
    Facet<TypedValue> facet = rt.getFacets().get(0);
    // Closed was added second, so it is option index 1.
    FacetOption<TypedValue> closed = facet.getOptions().get(1);
    // Only the Closed option id is selected, so the criteria carry "closed" and must not carry
    // "open".
    Query<TypedValue> query = bean(RecordQueryCreator.class).createQuery(rt, List.of(closed.getId()));
    String criteria = String.valueOf(query.getCriteria());
    assertTrue(criteria.contains("status") && criteria.contains("closed") && !criteria.contains("open"), criteria);

    Map<String, Object> item = bean(RTFacetsToUserDtoRTItemConverter.class).convert(rt);
    assertEquals(1, ((List<?>) item.get("facets")).size());
    RecordType full = asAdmin(() -> rts.get(id, View.Full));
    Map<String, Object> designer = bean(RecordTypeToDtoConverter.class).convert(full);
    // The designer DTO shows one facet, one dashboard (the detail view from the creation form's
    // dashboard expression) and the type's stub.
    assertEquals(List.of(1, 1, stub), List.of(((List<?>) designer.get("facets")).size(), ((List<?>) designer.get("dashboards")).size(), designer.get("urlStub")));
  }
}
