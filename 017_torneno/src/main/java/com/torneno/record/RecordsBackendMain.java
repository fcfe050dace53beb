package com.torneno.record;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.torneno.common.config.ApplicationContextHolder;

/**
 * The program's start: one Spring context made of the records configurations and the host beans
 * they need, set on {@link ApplicationContextHolder}; runs until stopped.
 */
public final class RecordsBackendMain {
  private static final Logger LOG = Logger.getLogger(RecordsBackendMain.class);

  /** The project's configurations, registered explicitly as each part comes into the build. */
  static final Class<?>[] CONFIGURATIONS = {
    RecordsHostSpringConfig.class,
  };

  private RecordsBackendMain() {
  }

  public static AnnotationConfigApplicationContext start() {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.register(CONFIGURATIONS);
    context.refresh();
    context.registerShutdownHook();
    ApplicationContextHolder.setApplicationContext(context);
    LOG.info("Records backend is up with " + context.getBeanDefinitionCount() + " beans");
    return context;
  }

  public static void main(String[] args) throws InterruptedException {
    start();
    new CountDownLatch(1).await();
  }
}
