/*
 * Supplies the host-side beans that the records configurations expect. These are a PostgreSQL
 * DataSource read from the settings, and a Hibernate 5 session factory over the record entities
 * with its transaction manager and DAO context. It also provides the type, data client,
 * expression, process, content, UI, semantic search and locale beans. It imports the core services
 * and tracing configurations and turns on annotation-driven transactions.
 */
package com.torneno.record;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.ap2.portal.SiteLocaleSettingsProvider;
import com.torneno.documentChat.api.RecordsSemanticSearchClient;
import com.torneno.process.execution.StartableProcessValidator;
import com.torneno.sail.UiService;
import com.torneno.suiteapi.content.ContentServiceStandIn;
import com.torneno.suiteapi.process.ProcessEngineStandIn;
import com.torneno.common.config.SettingsFile;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.AppianScriptEngineFactory;
import com.torneno.rdbms.datasource.DataSourceConfig;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.spring.AppianCoreServicesSpringConfig;
import com.torneno.tracing.TracingSpringConfig;
import com.torneno.type.TypeServiceImpl;

/**
 * The platform beans that the records configurations need from their host program: the platform
 * database and its Hibernate session factory, the type service, the data service client and the
 * expression engine, with the core security, settings and tracing beans.
 */
@Configuration
@EnableTransactionManagement
@Import({AppianCoreServicesSpringConfig.class, TracingSpringConfig.class})
public class RecordsHostSpringConfig {

  @Bean
  public DataSource dataSource() {
    // The connection settings are read from records.db.url, records.db.user and
    // records.db.password.
    return new DriverManagerDataSource(SettingsFile.get("records.db.url"), SettingsFile.get("records.db.user"),
        SettingsFile.get("records.db.password"));
  }

  /** The platform database is the one DataSource bean, a PostgreSQL database. */
  @Bean
  public DataSourceConfig dataSourceConfig() {
    return new DataSourceConfig() {
      @Override
      public String getPrimaryDataSourceKey() {
        // Must equal the name of the DataSource bean, which Spring takes from the method name
        // dataSource above.
        return "dataSource";
      }

      @Override
      public DatabaseType getPrimaryDatabaseType() {
        // Agrees with the PostgreSQL dialect that the session factory below sets.
        return DatabaseType.POSTGRESQL;
      }
    };
  }

  @Bean
  public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
    LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
    factory.setDataSource(dataSource);
    // Entity classes are found by scanning the whole com.torneno.record package tree.
    factory.setPackagesToScan("com.torneno.record");
    Properties hibernate = new Properties();
    // With update, Hibernate adds missing tables and columns to the platform database at startup
    // and does not drop existing ones.
    hibernate.setProperty("hibernate.hbm2ddl.auto", "update");
    hibernate.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect");
    factory.setHibernateProperties(hibernate);
    return factory;
  }

  @Bean
  public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
    // LocalSessionFactoryBean is a FactoryBean, so the SessionFactory parameter receives the
    // object it produces.
    return new HibernateTransactionManager(sessionFactory);
  }

  @Bean
  public DaoContext daoContext(SessionFactory sessionFactory) {
    // Wraps the same session factory that the transaction manager uses.
    return new DaoContext(sessionFactory);
  }

  // One instance answers to both bean names.
  @Bean(name = {"extendedTypeService", "typeService"})
  public TypeServiceImpl extendedTypeService() {
    return new TypeServiceImpl();
  }

  @Bean
  public DataClientSingletonSupplier dataClientSingletonSupplier() {
    return new DataClientSingletonSupplier();
  }

  @Bean
  public AppianScriptEngine appianScriptEngine() {
    // The engine comes from its factory and is shared by every bean that takes an
    // AppianScriptEngine.
    return new AppianScriptEngineFactory().getScriptEngine();
  }

  /** The process engine, its reports and design objects (a stand-in). */
  @Bean(name = {"processDesignService", "processExecutionService", "processAnalyticsService"})
  public ProcessEngineStandIn processDesignService() {
    // One object answers to all three process service names.
    return new ProcessEngineStandIn();
  }

  @Bean
  public StartableProcessValidator startableProcessValidator(ProcessEngineStandIn processDesignService) {
    // Receives the process bean declared above, matched by its concrete type.
    return new StartableProcessValidator(processDesignService);
  }

  /** The content registry (a stand-in). */
  @Bean
  public ContentServiceStandIn contentService() {
    return new ContentServiceStandIn();
  }

  /** UI evaluation (a stand-in). */
  @Bean
  public UiService uiService() {
    return new UiService();
  }

  /** The knowledge-base retrieval client (a stand-in). */
  @Bean
  public RecordsSemanticSearchClient recordsSemanticSearchClient() {
    return new RecordsSemanticSearchClient();
  }

  @Bean
  public SiteLocaleSettingsProvider siteLocaleSettingsProvider() {
    return new SiteLocaleSettingsProvider();
  }
}
