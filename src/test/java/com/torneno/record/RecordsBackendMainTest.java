/*
 * Starts the shared program and checks two things: the Spring context it built is the one held by
 * ApplicationContextHolder, and its HTTP admin actions answer on the chosen port.
 */
package com.torneno.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.torneno.common.config.ApplicationContextHolder;

class RecordsBackendMainTest {

  @Test
  void startsTheContextAndServesTheAdminActions() throws Exception {
    RecordsBackendMain main = RunningProgram.get();
    // assertSame checks that it is the very same context instance, not merely an equal one.
    assertSame(main.getContext(), ApplicationContextHolder.getApplicationContext());
    // The outcome path is fetched with a plain GET, and its body must be exactly "success".
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + main.getPort() + "/outcome/success").openConnection();
    try (InputStream in = c.getInputStream()) {
      assertEquals("success", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
