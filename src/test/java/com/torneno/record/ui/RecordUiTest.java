/*
 * Builds rule-backed and process-backed record types through admin requests and attaches a process
 * model to each as a related action. It then reads the record's opaque URL, Tempo link, dashboard,
 * header and related actions through the beans the web tier uses. Each test first registers its
 * content and process models under random ids in the content service and process engine beans, so
 * it finds only its own rule and model. The UI and related-action calls run with the proxy request
 * from request() placed in ThreadLocalRequest, which is always cleared in finally.
 */
package com.torneno.record.ui;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.RunningProgram.post;
import static com.torneno.record.Steps.ADMIN;
import static com.torneno.record.Steps.asAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.torneno.common.web.ThreadLocalRequest;

import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.record.RelatedAction;
import com.torneno.record.Steps;
import com.torneno.record.data.RecordService;
import com.torneno.record.data.RelatedActionsProviderFactory;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.torneno.record.persistence.RecordTypeDao.View;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentServiceStandIn;
import com.torneno.suiteapi.process.ProcessEngineStandIn;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.system.ListViewItem;

/** Job 8: a record's dashboard and header UI, its related actions, its opaque id and its Tempo link. */
class RecordUiTest {

  /** A request of the web tier that only holds attributes, as the record binding cache needs. */
  private static HttpServletRequest request() {
    // Only getAttribute, setAttribute and removeAttribute are backed by this map, which belongs to
    // one proxy. Every other request method answers null.
    Map<String, Object> attributes = new HashMap<>();
    return (HttpServletRequest) Proxy.newProxyInstance(RecordUiTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": return attributes.put((String) args[0], args[1]);
            case "removeAttribute": return attributes.remove(args[0]);
            default: return null;
          }
        });
  }

  @Test
  void buildsARecordDashboardWithItsRelatedActionsAndLinks() throws Exception {
    // A random id below one million is taken from the uuid's high bits and made non-negative by
    // Math.abs. The model gets the next id, so the rule and model ids differ within a test.
    long ruleId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000);
    bean(ContentServiceStandIn.class).addVersion(new Content(ruleId, UUID.randomUUID().toString(), "claims"));
    long modelId = ruleId + 1;
    bean(ProcessEngineStandIn.class).addProcessModel(new ProcessModel(modelId, UUID.randomUUID().toString(),
        LocaleString.of(Locale.US, "Approve"), LocaleString.of(Locale.US, "")));
    // The dashboard expression is rp!id, and the list view builds a ListViewItem titled rp!id. The
    // expression is URL-encoded because it travels in a form-style parameter string.
    long id = Steps.newRecordType("srcType=Rule&ruleId=" + ruleId + "&dashboardExpression=rp!id&listViewExpression="
        + URLEncoder.encode("type!{" + ListViewItem.QNAME.getNamespaceURI() + "}ListViewItem(title: rp!id)", StandardCharsets.UTF_8));
    // Attaches the model as a related action with an empty context expression. The admin endpoint
    // must answer 200 success.
    assertEquals("200 success", post(ADMIN, "/admin/createRelatedAction.do", "recordTypeId=" + id + "&targetId=" + modelId + "&contextExpression={}"));
    RecordType rt = asAdmin(() -> bean(RecordTypeService.class).get(id, View.Full));

    OpaqueUrlBuilder urls = bean(OpaqueUrlBuilder.class);
    // Round trip: the opaque form of record id 7 must decode back to 7 for the same record type.
    String opaque = urls.makeRecordUrlOpaque(rt, "7");
    assertEquals("7", urls.makeRecordUrlTransparent(rt, opaque));
    String href = bean(TempoUriGenerator.class).getRecordDetailViewHref(rt, "7", "summary");
    // The link must carry the type's URL stub and end with the view name summary. The href doubles
    // as the failure message.
    assertTrue(href.contains(rt.getUrlStub()) && href.endsWith("summary"), href);

    // The request is set before the UI is built and cleared in finally, so no request leaks to
    // later tests on this thread.
    ThreadLocalRequest.set(request());
    try {
      RecordUiBuilder ui = asAdmin(() -> bean(RecordUiBuilderFactory.class).get(rt.getUrlStub(), opaque, "summary", LegacyDesignerForm.FormFormats.JSON, null));
      // The dashboard is rp!id, so the record opened by the opaque form of 7 yields the value 7.
      assertEquals("7", asAdmin(() -> ui.getUI(null)).getValue());

      RecordService rs = bean(RecordService.class);
      RecordTypeWithRelatedActionsAndDetailViewCfgs withActions = asAdmin(() -> bean(RecordTypeService.class).findByUrlStubWithRelatedActionAndDetailViewCfgs(rt.getUrlStub()));
      // Related actions are resolved for the record id built from 7, against the type loaded with
      // its related-action configs. Only the Approve model attached above should appear.
      List<RelatedAction> actions = asAdmin(() -> bean(RelatedActionsProviderFactory.class).getRelatedActionsProvider(rs, withActions)
          .getRelatedActions(rs.getRecordId("7", withActions).cast()));
      assertEquals(List.of("Approve"), actions.stream().map(RelatedAction::getTitle).collect(Collectors.toList()));
    } finally {
      ThreadLocalRequest.clear();
    }
  }

  @Test
  void listsTheRelatedActionsOfAProcessBackedRecord() throws Exception {
    // The record type is built on modelId, while the related action targets modelId + 1, the model
    // registered here.
    long modelId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000);
    bean(ProcessEngineStandIn.class).addProcessModel(new ProcessModel(modelId + 1, UUID.randomUUID().toString(),
        LocaleString.of(Locale.US, "Escalate"), LocaleString.of(Locale.US, "")));
    // The map gives record 62 a pp!name value of Claim 62. The related actions below are requested
    // for that same record id.
    long id = Steps.processRecordType(modelId,
        Map.of(62L, Map.of("pp!name", new TypedValue(AppianTypeLong.STRING, "Claim 62"))));
    assertEquals("200 success", post(ADMIN, "/admin/createRelatedAction.do", "recordTypeId=" + id + "&targetId=" + (modelId + 1) + "&contextExpression={}"));

    RecordService rs = bean(RecordService.class);
    RecordType rt = asAdmin(() -> bean(RecordTypeService.class).get(id, View.Full));
    RecordTypeWithRelatedActionsAndDetailViewCfgs withActions = asAdmin(() -> bean(RecordTypeService.class).findByUrlStubWithRelatedActionAndDetailViewCfgs(rt.getUrlStub()));
    ThreadLocalRequest.set(request());
    try {
      List<RelatedAction> actions = asAdmin(() -> bean(RelatedActionsProviderFactory.class).getRelatedActionsProvider(rs, withActions)
          .getRelatedActions(rs.getRecordId("62", withActions).cast()));
      assertEquals(List.of("Escalate"), actions.stream().map(RelatedAction::getTitle).collect(Collectors.toList()));
    } finally {
      ThreadLocalRequest.clear();
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void buildsTheDefaultHeaderOfARuleBackedRecord() throws Exception {
    long ruleId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000);
    bean(ContentServiceStandIn.class).addVersion(new Content(ruleId, UUID.randomUUID().toString(), "claims"));
    long modelId = ruleId + 1;
    bean(ProcessEngineStandIn.class).addProcessModel(new ProcessModel(modelId, UUID.randomUUID().toString(),
        LocaleString.of(Locale.US, "Reopen"), LocaleString.of(Locale.US, "")));
    // This type has no dashboard expression, and the header built below is expected to be the
    // default rule-backed one.
    long id = Steps.newRecordType("srcType=Rule&ruleId=" + ruleId + "&listViewExpression="
        + URLEncoder.encode("type!{" + ListViewItem.QNAME.getNamespaceURI() + "}ListViewItem(title: rp!id)", StandardCharsets.UTF_8));
    assertEquals("200 success", post(ADMIN, "/admin/createRelatedAction.do", "recordTypeId=" + id + "&targetId=" + modelId + "&contextExpression={}"));
    RecordType withAction = asAdmin(() -> bean(RecordTypeService.class).get(id, View.Full));
    // Copies the type-level related-action configs into the summary view's list and saves the
    // type, so the summary header has the attached action to show.
    withAction.getDetailViewCfgByUrlStub("summary").getRelatedActionCfgs().addAll(withAction.getRelatedActionCfgs());
    asAdmin(() -> bean(RecordTypeService.class).update(withAction));
    RecordType rt = asAdmin(() -> bean(RecordTypeService.class).get(id, View.Full));
    // Record id 12 is made opaque here, so the header title checked below is 12.
    String opaque = bean(OpaqueUrlBuilder.class).makeRecordUrlOpaque(rt, "12");

    ThreadLocalRequest.set(request());
    try {
      RecordUiBuilder ui = asAdmin(() -> bean(RecordUiBuilderFactory.class).get(rt.getUrlStub(), opaque, "summary", LegacyDesignerForm.FormFormats.JSON, null));
      Map<String, TypedValue> header = new HashMap<>();
      ((Map<TypedValue, TypedValue>) asAdmin(ui::getHeaderUI).getValue()).forEach((k, v) -> header.put((String) k.getValue(), v));
      assertEquals("defaultRuleBackedRecordHeader", header.get("header").getValue());
      assertEquals("12", header.get("title").getValue());
      assertEquals("Orders", header.get("recordTypeName").getValue());
      // Exactly one related action is expected: the Reopen model copied into the summary view
      // above.
      assertEquals(1, ((Object[]) header.get("relatedActions").getValue()).length);
    } finally {
      ThreadLocalRequest.clear();
    }
  }
}
