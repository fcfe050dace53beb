package com.torneno.record;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.RunningProgram.post;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.torneno.record.service.RecordTypeService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.process.ProcessEngineStandIn;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.system.ListViewItem;

/** Steps that the tests share: calls as a user, and new record types made through the admin action. */
public final class Steps {
  public static final String ADMIN = "Administrator";

  private Steps() {
  }

  /** Runs the call as the user, passing its checked exception on unwrapped. */
  public static <T> T as(String user, Callable<T> call) throws Exception {
    try {
      return SpringSecurityContextHelper.runAs(user, call);
    } catch (SpringSecurityContextHelper.RunAsException e) {
      // The cause is cast to Exception, so a checked exception thrown by the call reaches the test
      // as its own type.
      throw (Exception) e.getCause();
    }
  }

  public static <T> T asAdmin(Callable<T> call) throws Exception {
    return as(ADMIN, call);
  }

  /** Creates a record type through the admin action, with the form fields given (which win over the defaults), and answers its id. */
  public static long newRecordType(String fields) throws Exception {
    // A stub such as "rt3f2a9c1d" is "rt" plus eight characters of a random UUID. Each new type
    // gets its own stub, because a stub that is already taken is refused.
    String stub = "rt" + UUID.randomUUID().toString().substring(0, 8);
    // The fixed fields name the type Order/Orders and give it a dashboard expression. The tests
    // rely on that name and on the one detail view this creates.
    String outcome = post(ADMIN, "/admin/createRecordType.do",
        fields + "&name=Order&pluralName=Orders&description=d&urlStub=" + stub + "&dashboardExpression=a!textField()");
    // Only exactly "200 success" counts as created; a "200 prepare" form sent back with errors
    // fails the step.
    if (!outcome.equals("200 success")) {
      throw new AssertionError(outcome);
    }
    // The admin action does not return the id, so it is read back by looking up the unique stub as
    // the administrator.
    return asAdmin(() -> bean(RecordTypeService.class).findByUrlStub(stub)).getId();
  }

  /**
   * A process model with the report rows of its processes (by process id), and a record type on it
   * whose list view is titled by pp!name; answers the record type's id.
   */
  public static long processRecordType(long modelId, Map<Long, Map<String, TypedValue>> rowsByProcessId) throws Exception {
    ProcessEngineStandIn engine = bean(ProcessEngineStandIn.class);
    String modelUuid = UUID.randomUUID().toString();
    engine.addProcessModel(new ProcessModel(modelId, modelUuid, LocaleString.of(Locale.US, "Claims"), LocaleString.of(Locale.US, "")));
    LocalObject model = new LocalObject(ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL, modelUuid);
    // Each row is keyed by a typed process id, so the report rows belong to the model just added.
    rowsByProcessId.forEach((processId, row) -> engine.addReportRow(model, new TypedValue(AppianTypeLong.PROCESS, processId), row));
    // The list view expression contains braces, colons and spaces, so it is URL-encoded to survive
    // as a single form value.
    return Steps.newRecordType("srcType=ProcessModel&modelId=" + modelId + "&listViewExpression="
        + URLEncoder.encode("type!{" + ListViewItem.QNAME.getNamespaceURI() + "}ListViewItem(title: rf!pp.name)", StandardCharsets.UTF_8));
  }
}
