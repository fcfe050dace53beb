/*
 * Write operations for replica load errors: create returns a Long id, and delete removes one entry
 * or all of them.
 */
package com.torneno.record.replicaloaderror.service;

import com.torneno.record.replicaloaderror.ReplicaLoadError;

public interface ReplicaLoadErrorWriteService {

  Long create(ReplicaLoadError replicaLoadError);

  void delete(Long id);

  void deleteAll();
}
