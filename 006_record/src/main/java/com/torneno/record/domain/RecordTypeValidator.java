/*
 * Fills in defaults on record types and validates them before they are created or updated. On
 * create, a missing layout becomes FEED and a missing URL stub is replaced by a generated unique
 * one. The stub's format is then checked, along with whether the detail view configs include the
 * summary one. On update, the old stub is first carried over when the new one is empty, and then
 * the same checks run. A generated stub counts as unique when looking it up through the
 * RecordTypeService from the application context finds nothing.
 */
package com.torneno.record.domain;

import com.torneno.common.UniqueStringGenerator;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Strings;

import java.util.List;

public class RecordTypeValidator {

  /**
   * The old stub must be copied before validateUrlStub runs. Otherwise an update with an empty
   * stub would fail the format check instead of keeping the stored stub.
   */
  public void validateRecordTypeOnUpdate(RecordType oldRecordType, RecordType newRecordType) {
    updateUrlStub(oldRecordType, newRecordType);
    validateUrlStub(newRecordType.getUrlStub());
    ensureDetailViewCfgsValid(newRecordType);
    ensureLayoutConfigExists(newRecordType);
  }

  /**
   * The stub is generated before validateUrlStub runs, so a generated stub must pass the same
   * format check as a supplied one.
   */
  public void validateRecordTypeOnCreate(RecordType recordType) {
    ensureLayoutConfigExists(recordType);
    ensureUrlStubExists(recordType);
    validateUrlStub(recordType.getUrlStub());
    ensureDetailViewCfgsValid(recordType);
  }

  @VisibleForTesting
  static void updateUrlStub(RecordType oldRecordType, RecordType newRecordType) {
    if (Strings.isNullOrEmpty(newRecordType.getUrlStub())) {
      newRecordType.setUrlStub(oldRecordType.getUrlStub());
    }
  }

  @VisibleForTesting
  static void ensureUrlStubExists(RecordType recordType) {
    if (Strings.isNullOrEmpty(recordType.getUrlStub())) {
      final String urlStub = UniqueStringGenerator.generateUniqueString(uniqueRecordTypeStub);
      recordType.setUrlStub(urlStub);
    }
  }

  @VisibleForTesting
  static void ensureLayoutConfigExists(RecordType recordType) {
    if (recordType.getLayoutType() == null) {
      recordType.setLayoutType(RecordLayoutConfig.FEED);
    }
  }

  public static void validateUrlStub(String urlStub) {
    if (urlStub != null) {
      // The stub may contain only letters, digits, underscores and hyphens, must have at least one
      // character, and may be at most 255 long. For example, "my-records_1" passes, but "my
      // records" or "" throws. A null stub skips the check entirely.
      if (!urlStub.matches("[\\w\\-]+") || urlStub.length() > 255) {
        throw new AppianRuntimeException(ErrorCode.RECORD_TYPE_INVALID_URL_STUB, urlStub, 255);
      }
    }
  }

  /**
   * The generator uses this as its uniqueness test. It returns true only when the lookup throws
   * ObjectNotFoundException. It returns false when a record type with the stub exists, or when the
   * current user lacks the privileges to see it.
   */
  public static final Function<String, Boolean> uniqueRecordTypeStub = new Function<String, Boolean>() {
    @Override
    public Boolean apply(String stubCandidate) {
      RecordTypeService recordTypeService = ApplicationContextHolder.getBean(RecordTypeService.class);
      try {
        recordTypeService.findByUrlStubSummaryOnly(stubCandidate);
      } catch (ObjectNotFoundException e) {
        return true;
      } catch (InsufficientPrivilegesException e) {
        // not visible to this user, so the stub is treated as taken
      }
      return false;
    }
  };

  @VisibleForTesting
  static void ensureDetailViewCfgsValid(RecordType recordType) {
    List<DetailViewCfg> dvcs = recordType.getDetailViewCfgs();
    // An empty list passes. A non-empty list must contain a config whose stub equals
    // DetailViewCfg.DEFAULT_URL_STUB.
    if (!dvcs.isEmpty() && !isSummaryPresent(dvcs)) {
      throw new IllegalArgumentException("Must include Summary DetailViewCfg");
    }
  }

  private static boolean isSummaryPresent(List<DetailViewCfg> dvcs) {
    for (DetailViewCfg dvc : dvcs) {
      if (DetailViewCfg.DEFAULT_URL_STUB.equals(dvc.getUrlStub())) {
        return true;
      }
    }
    return false;
  }
}
