/*
 * Thin layer that passes each call to ReplicaLoadErrorDao inside a Spring transaction; with the
 * default propagation, a transaction the caller already has open is joined rather than a new one
 * started.
 */
package com.torneno.record.replicaloaderror.service;

import com.torneno.record.persistence.ReplicaLoadErrorDao;
import com.torneno.record.replicaloaderror.ReplicaLoadError;

import org.springframework.transaction.annotation.Transactional;

/** Stores and removes replica load errors through the DAO, each call in its own transaction. */
public class ReplicaLoadErrorWriteServiceImpl implements ReplicaLoadErrorWriteService {
  private final ReplicaLoadErrorDao replicaLoadErrorDao;

  public ReplicaLoadErrorWriteServiceImpl(ReplicaLoadErrorDao replicaLoadErrorDao) {
    this.replicaLoadErrorDao = replicaLoadErrorDao;
  }

  @Override
  @Transactional
  public Long create(ReplicaLoadError replicaLoadError) {
    // Returns the id that the DAO gives back for the stored error.
    return replicaLoadErrorDao.create(replicaLoadError);
  }

  @Override
  @Transactional
  public void delete(Long id) {
    replicaLoadErrorDao.delete(id);
  }

  @Override
  @Transactional
  public void deleteAll() {
    replicaLoadErrorDao.deleteAll();
  }
}
