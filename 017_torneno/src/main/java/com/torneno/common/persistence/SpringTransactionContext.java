/*
 * Defers a task until the surrounding Spring transaction has committed. If no transaction
 * synchronization is active, it runs the task at once instead.
 */
package com.torneno.common.persistence;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Runs work when the current Spring transaction commits.
 */
public class SpringTransactionContext {

  /**
   * Runs the task after the current transaction commits (not at all if it rolls back). With no
   * transaction synchronization active, the task runs at once.
   */
  public void registerAfterCommit(Runnable task) {
    // registerSynchronization is only allowed while synchronization is active, so without this
    // check the registration below would throw.
    if (!TransactionSynchronizationManager.isSynchronizationActive()) {
      task.run();
      return;
    }
    // Only afterCommit is overridden, so after a rollback or any other completion the task never
    // runs. If the task itself fails, that happens after the commit and cannot undo it.
    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
      @Override
      public void afterCommit() {
        task.run();
      }
    });
  }
}
