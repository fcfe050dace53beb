package com.torneno.record;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.RunningProgram.post;

import java.util.UUID;
import java.util.concurrent.Callable;

import com.torneno.record.service.RecordTypeService;
import com.torneno.security.auth.SpringSecurityContextHelper;

/** Steps that the tests share: calls as a user, and a new record type made through the admin action. */
public final class Steps {
  public static final String ADMIN = "Administrator";

  private Steps() {
  }

  /** Runs the call as the user, passing its checked exception on unwrapped. */
  public static <T> T as(String user, Callable<T> call) throws Exception {
    try {
      return SpringSecurityContextHelper.runAs(user, call);
    } catch (SpringSecurityContextHelper.RunAsException e) {
      throw (Exception) e.getCause();
    }
  }

  public static <T> T asAdmin(Callable<T> call) throws Exception {
    return as(ADMIN, call);
  }

  /** Creates a record type through the admin action, with the form fields given (which win over the defaults), and answers its id. */
  public static long newRecordType(String fields) throws Exception {
    String stub = "rt" + UUID.randomUUID().toString().substring(0, 8);
    String outcome = post(ADMIN, "/admin/createRecordType.do",
        fields + "&name=Order&pluralName=Orders&description=d&urlStub=" + stub + "&dashboardExpression=a!textField()");
    if (!outcome.equals("200 success")) {
      throw new AssertionError(outcome);
    }
    return asAdmin(() -> bean(RecordTypeService.class).findByUrlStub(stub)).getId();
  }
}
