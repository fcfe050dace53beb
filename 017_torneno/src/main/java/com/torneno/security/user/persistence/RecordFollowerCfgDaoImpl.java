/*
 * Deletes record followings in the platform database through the Hibernate session that DaoContext
 * supplies.
 */
package com.torneno.security.user.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.record.domain.RecordFollowerCfg;

/** The users' followings of records, as {@link RecordFollowerCfg} rows of the platform database. */
public class RecordFollowerCfgDaoImpl implements RecordFollowerCfgDao {
  private final DaoContext daoContext;

  public RecordFollowerCfgDaoImpl(DaoContext daoContext) {
    this.daoContext = daoContext;
  }

  @Override
  public void deleteFollowingsForRecordType(Long recordTypeId) {
    // A bulk HQL delete runs as a single statement, which Hibernate executes without updating
    // objects already loaded in the session. The entity name comes from the class's full name.
    daoContext.getSession()
        .createQuery("delete from " + RecordFollowerCfg.class.getName() + " f where f.recordTypeId = :recordTypeId")
        .setParameter("recordTypeId", recordTypeId)
        .executeUpdate();
  }
}
