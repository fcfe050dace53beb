/*
 * Quartz job factory that lets the base Spring factory create each job and then injects
 * dependencies from the application context into it. Jobs therefore get their collaborators
 * without being beans themselves.
 */
package com.torneno.quartz;

import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/** Creates Quartz jobs and autowires them from the Spring context that holds this factory. */
public class AutowiringSpringBeanJobFactory extends SpringBeanJobFactory implements ApplicationContextAware {
  private AutowireCapableBeanFactory beanFactory;

  @Override
  public void setApplicationContext(ApplicationContext context) {
    // The super call keeps the base class's own handling of the context.
    super.setApplicationContext(context);
    this.beanFactory = context.getAutowireCapableBeanFactory();
  }

  @Override
  protected Object createJobInstance(TriggerFiredBundle bundle) throws Exception {
    Object job = super.createJobInstance(bundle);
    // Before a context has been set, jobs are created without injection instead of failing.
    if (beanFactory != null) {
      beanFactory.autowireBean(job);
    }
    return job;
  }
}
