/*
 * Starts the records backend. It registers the configuration classes in one annotation context and
 * publishes the context through ApplicationContextHolder before refreshing it. It then starts
 * every Quartz scheduler once Quartz's tables exist, and finally runs an embedded Jetty server
 * with the Struts action servlet, an outcome servlet and a sign-in filter. start returns a handle
 * whose stop shuts down the server and then the context. main starts on the configured port and
 * blocks forever.
 */
package com.torneno.record;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.quartz.SchedulerException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.SettingsFile;
import com.torneno.record.config.RecordSpringConfig;
import com.torneno.record.customfields.CustomFieldFunctionsSpringConfig;
import com.torneno.record.customfields.CustomFieldSpringConfig;
import com.torneno.record.metrics.RecordReplicaMetricsSpringConfig;
import com.torneno.record.persist.PersistRecordsSpringConfig;
import com.torneno.record.query.RecordQuerySpringConfig;
import com.torneno.record.query.monitoring.QueryRecordTypePerformanceLoggingSpringConfig;
import com.torneno.record.query.semanticsearch.SemanticSearchExecutorHelperSpringConfig;
import com.torneno.record.query.semanticsearchlowerlevel.validations.LowLevelSemanticSearchValidatorsSpringConfig;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorSpringConfig;
import com.torneno.record.replicaupdate.ReadYourWritesSpringConfig;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentSpringConfig;
import com.torneno.record.sources.ConnectedSystemsRecordSourceSpringConfig;
import com.torneno.security.web.BasicSignInFilter;
import com.torneno.type.external.spring.DataStoresSpringConfig;

/**
 * The program's start: one Spring context made of the records configurations and the host beans
 * they need, set on {@link ApplicationContextHolder}; then the Quartz schedulers and the Struts
 * admin actions on the port of the settings. Runs until stopped.
 */
public final class RecordsBackendMain {
  private static final Logger LOG = Logger.getLogger(RecordsBackendMain.class);
  /**
   * Classpath script that creates Quartz's PostgreSQL job store tables; it runs only when those
   * tables are missing.
   */
  private static final String QUARTZ_TABLES = "org/quartz/impl/jdbcjobstore/tables_postgres.sql";

  /** The project's configurations, registered explicitly as each part comes into the build. */
  static final Class<?>[] CONFIGURATIONS = {
    RecordsHostSpringConfig.class,
    RecordsModulePersistenceSpringConfig.class,
    RecordSpringConfig.class,
    RecordReplicaMetricsSpringConfig.class,
    QueryRecordTypePerformanceLoggingSpringConfig.class,
    ExpressionContentSpringConfig.class,
    DataStoresSpringConfig.class,
    RecordsServicesSpringConfig.class,
    RecordTypeDefinitionsSpringConfig.class,
    RecordsQueryServicesSpringConfig.class,
    RecordQuerySpringConfig.class,
    SemanticSearchExecutorHelperSpringConfig.class,
    LowLevelSemanticSearchValidatorsSpringConfig.class,
    CustomFieldSpringConfig.class,
    CustomFieldFunctionsSpringConfig.class,
    QueryPerformanceMonitorSpringConfig.class,
    ConnectedSystemsRecordSourceSpringConfig.class,
    RecordsSyncServicesSpringConfig.class,
    RecordCountsSpringConfig.class,
    RecordsSyncSpringConfig.class,
    ReplicaSchedulerSpringConfig.class,
    PersistRecordsSpringConfig.class,
    ReadYourWritesSpringConfig.class,
  };

  private final AnnotationConfigApplicationContext context;
  private final Server server;

  private RecordsBackendMain(AnnotationConfigApplicationContext context, Server server) {
    this.context = context;
    this.server = server;
  }

  public AnnotationConfigApplicationContext getContext() {
    return context;
  }

  /** The port that serves the admin actions. */
  public int getPort() {
    // Reads the port the server actually bound, which differs from the requested one when start
    // was given 0. It relies on the single connector that new Server(port) creates.
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /** Starts the context, the schedulers and the admin web actions on the given port (0: any free one). */
  public static RecordsBackendMain start(int port) throws Exception {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.register(CONFIGURATIONS);
    // The context is set on the holder before refresh, so code that reaches beans through the
    // holder while the context is refreshing can already find it.
    ApplicationContextHolder.setApplicationContext(context);
    context.refresh();
    // The JVM shutdown hook closes the context even when stop is never called, for example when
    // main is ended by a signal.
    context.registerShutdownHook();
    // Runs only after refresh, because it needs the scheduler factory beans and the DataSource
    // bean to exist.
    startSchedulers(context);
    Server server = new Server(port);
    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.setBaseResource(Resource.newClassPathResource("/webapp"));
    ServletHolder struts = new ServletHolder("action", new ActionServlet());
    // Init order 1 loads the action servlet when the server starts rather than on its first
    // request.
    struts.setInitOrder(1);
    handler.addServlet(struts, "*.do");
    // Admin actions forward to /outcome/<name>, and this servlet answers those forwards.
    handler.addServlet(new ServletHolder(new OutcomeServlet()), "/outcome/*");
    // Applies to every path, but only for direct requests, so internal forwards to the outcome
    // servlet are not filtered a second time.
    handler.addFilter(BasicSignInFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    server.setHandler(handler);
    server.start();
    RecordsBackendMain main = new RecordsBackendMain(context, server);
    LOG.info("Records backend is up with " + context.getBeanDefinitionCount() + " beans, admin actions on port " + main.getPort());
    return main;
  }

  public void stop() throws Exception {
    // The server stops first, so no request is still running when the context closes.
    server.stop();
    context.close();
  }

  /** Creates Quartz's tables in the platform database when they are absent, then starts every scheduler. */
  private static void startSchedulers(AnnotationConfigApplicationContext context) throws SQLException, SchedulerException {
    Map<String, SchedulerFactoryBean> schedulers = context.getBeansOfType(SchedulerFactoryBean.class);
    // With no scheduler beans, no database work is done at all.
    if (schedulers.isEmpty()) {
      return;
    }
    DataSource dataSource = context.getBean(DataSource.class);
    // A metadata lookup for the qrtz_locks table tells whether Quartz's schema is present. The
    // name is lowercase because PostgreSQL stores unquoted identifiers that way. The connection
    // and the result set are both closed by the try block.
    try (Connection c = dataSource.getConnection(); ResultSet tables = c.getMetaData().getTables(null, null, "qrtz_locks", null)) {
      if (!tables.next()) {
        // Runs the whole script on the same connection, and only when the table is absent, so a
        // restart never recreates existing tables.
        new ResourceDatabasePopulator(new ClassPathResource(QUARTZ_TABLES)).populate(c);
      }
    }
    for (SchedulerFactoryBean scheduler : schedulers.values()) {
      // Each scheduler starts only after the tables exist, so its job store can find them.
      scheduler.getScheduler().start();
    }
  }

  public static void main(String[] args) throws Exception {
    // The port comes from the records.http.port setting; a value that is not a number fails with
    // NumberFormatException before anything starts.
    start(Integer.parseInt(SettingsFile.get("records.http.port")));
    // The latch is never counted down, so the main thread waits until the process is killed.
    new CountDownLatch(1).await();
  }

  /** Where the admin actions forward: answers with the forward's name and the action's errors. */
  public static final class OutcomeServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
      try {
        response.setContentType("text/plain;charset=UTF-8");
        Object errors = request.getAttribute(org.apache.struts.Globals.ERROR_KEY);
        // substring(1) removes the leading slash of the path info. For example, a forward to
        // /outcome/saved that carries errors answers "saved", then a newline, then the errors'
        // string form.
        response.getWriter().print(request.getPathInfo().substring(1) + (errors == null ? "" : "\n" + errors));
      } catch (IOException e) {
        // Write failures are wrapped, because service here may only throw ServletException.
        throw new ServletException(e);
      }
    }
  }
}
