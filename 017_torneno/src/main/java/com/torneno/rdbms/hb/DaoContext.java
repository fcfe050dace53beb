/*
 * Holds the session factory given at construction and the application context that Spring injects
 * afterwards. DAOs ask getSession for the session on each operation instead of keeping one, so
 * each call must run where a current session is bound, such as inside a transaction. getDao works
 * only after setApplicationContext has run.
 */
package com.torneno.rdbms.hb;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * What the Hibernate DAOs share: the platform database's session factory, whose current session
 * belongs to the Spring transaction, and the application context to find other DAOs in.
 */
public class DaoContext implements ApplicationContextAware {
  private final SessionFactory sessionFactory;
  private ApplicationContext applicationContext;

  public DaoContext(SessionFactory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  public SessionFactory getSessionFactory() {
    return sessionFactory;
  }

  /** The session bound to the current transaction. */
  public Session getSession() {
    return sessionFactory.getCurrentSession();
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  /** The DAO bean of the given type. */
  public <D> D getDao(Class<D> daoType) {
    // Before the context is injected, for example in an instance built by hand, lookups fail with
    // a message that names the wanted type instead of a NullPointerException.
    if (applicationContext == null) {
      throw new IllegalStateException("DaoContext is not in an application context; cannot find " + daoType.getName());
    }
    return applicationContext.getBean(daoType);
  }
}
