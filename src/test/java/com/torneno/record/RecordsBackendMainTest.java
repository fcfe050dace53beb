package com.torneno.record;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.torneno.common.config.ApplicationContextHolder;

class RecordsBackendMainTest {

  @Test
  void startsTheContextAndSetsItOnTheHolder() {
    try (AnnotationConfigApplicationContext context = RecordsBackendMain.start()) {
      assertSame(context, ApplicationContextHolder.getApplicationContext());
    }
  }
}
