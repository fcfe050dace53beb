/*
 * Declares an open connection to a data store: callers look up how an entity is mapped, run work
 * in a transaction and fetch pages of entity rows, then close it. It overrides close without a
 * checked exception, so it fits try-with-resources with no catch block.
 */
package com.torneno.type.external;

import com.torneno.common.query.Query;
import com.torneno.security.auth.SecurityContext;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.external.config.Entity;

/** An open connection to a data store: queries its entities. Close it after use. */
public interface DataStore extends AutoCloseable {
  /** How an entity is stored. */
  interface EntityMapping {
    /** The name of the entity's identifier property. */
    String getIdPropertyAppianName();
  }

  /** Work run in one transaction of the data store. */
  interface Work<T> {
    /**
     * May throw any exception; a throw is what makes runInTransaction roll back.
     */
    T run() throws Exception;
  }

  EntityMapping getEntityMapping(Entity entity);

  /** Runs the work in a transaction, committed when it returns and rolled back when it fails. */
  <T> T runInTransaction(Work<T> work) throws Exception;

  /**
   * One page of the entity's rows that match the query's criteria: each row a dictionary of the
   * selected properties, with the row's identifier.
   */
  DataSubset<TypedValue, TypedValue> query(Entity entity, Query<TypedValue> query, String queryName,
      SecurityContext credentials) throws Exception;

  @Override
  void close();
}
