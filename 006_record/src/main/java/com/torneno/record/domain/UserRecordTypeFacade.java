package com.torneno.record.domain;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.refs.RecordTypeRef;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Provides access to a RecordTypeRef for the system user record type. The ref is looked up as an administrator,
 * so normal security checks aren't done before returning it -- the ref should NOT be returned directly from any
 * functions that need to ensure the current user has sufficient access.
 */
public class UserRecordTypeFacade {
  private static final Logger LOG = Logger.getLogger(UserRecordTypeFacade.class.getName());
  private final RecordTypeService recordTypeService;
  private RecordTypeRef userRecordTypeRef;

  public UserRecordTypeFacade(RecordTypeService recordTypeService) {
    this.recordTypeService = recordTypeService;
  }

  /**
   * Runs the lookup once as admin, so the current user's privileges never affect it. The result is
   * cached until reset(), and later calls return the same ref.
   */
  public RecordTypeRef getUserRecordTypeRef() {
    if (userRecordTypeRef == null) {
      userRecordTypeRef = SpringSecurityContextHelper.runAsAdmin(new Callable<RecordTypeRef>() {
        @Override
        public RecordTypeRef call() {
          try {
            return recordTypeService.get("SYSTEM_RECORD_TYPE_USER", RecordTypeDao.View.Summary);
          } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            LOG.error("The user record type is missing");
            throw new AppianRuntimeException(
                    e, ErrorCode.RECORD_TYPE_NOT_FOUND_INSUFFICIENT_PRIVILEGES);
          }
        }
      });
    }
    return userRecordTypeRef;
  }

  /**
   * Clears the cache so the next call repeats the lookup.
   */
  @VisibleForTesting
  public void reset() {
    userRecordTypeRef = null;
  }
}
