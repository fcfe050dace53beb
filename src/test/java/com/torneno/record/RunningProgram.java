/*
 * Holds the one running program for a whole test run and gives tests access to its Spring beans
 * and its admin actions over HTTP. get starts it lazily on first use and keeps it in a static
 * field. post sends a form-encoded POST as a named user to that port.
 */
package com.torneno.record;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.context.ApplicationContext;

/**
 * The program as its main class starts it, once for all the tests of a run, with the admin
 * actions on a free port.
 */
public final class RunningProgram {
  private static RecordsBackendMain main;

  private RunningProgram() {
  }

  /**
   * synchronized, so test classes that run in parallel never start two programs.
   */
  public static synchronized RecordsBackendMain get() {
    if (main == null) {
      try {
        // Port 0 asks for a free port, which getPort later reports.
        main = RecordsBackendMain.start(0);
      } catch (Exception e) {
        // A failed start surfaces as an unchecked exception, and main stays null, so the next call
        // tries to start again.
        throw new IllegalStateException(e);
      }
    }
    return main;
  }

  public static ApplicationContext context() {
    return get().getContext();
  }

  public static <T> T bean(Class<T> type) {
    return context().getBean(type);
  }

  /** POSTs the form to the admin action as the user, and answers the body of the outcome. */
  public static String post(String user, String path, String form) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + get().getPort() + path).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    // Basic credentials are the user name with an empty password, for example "Administrator:"
    // before encoding.
    c.setRequestProperty("Authorization",
        "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
    try (OutputStream out = c.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    // Status codes of 400 and above have their body on the error stream. Either way the answer is
    // the code, a space, then the body, such as "200 success".
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
      return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
