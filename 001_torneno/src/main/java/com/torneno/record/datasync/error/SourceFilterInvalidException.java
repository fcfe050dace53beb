package com.torneno.record.datasync.error;

import com.torneno.record.sources.schema.SourceFilterMismatch;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;

/**
 * Thrown when the Source Filter - incremental sync configuration - fails to validate against the source dataset.
 * For example when the source filter is not a logical expression, or there is a source field mismatch between the filter and the data source
 */
public class SourceFilterInvalidException extends UnretriableRecordDataSyncException {

  public enum Reason {
    LOGICAL_EXPRESSION_EXPECTED,
    BLOCKED_FUNCTION_FOUND,
    RULE_FOUND,
    CONSTANT_FOUND,
    SOURCE_FIELD_MISMATCH,
    EXPRESSION_EVALUATION_ERROR,
    UNSUPPORTED_VALUE_TYPE,
    INVALID_NUMBER_OF_RELATED_RECORD_SYNC_FILTERS
  }

  private final Reason reason;
  /**
   * Set only by the mismatch constructor, and null otherwise. messageArgs is likewise set only by
   * the Reason/String[] constructor.
   */
  private List<SourceFilterMismatch> sourceFilterMismatches;
  private String[] messageArgs;

  public SourceFilterInvalidException(final Reason reason) {
    // this(null, reason) resolves to the cause constructor. The String[] overload cannot take a
    // Reason as its second argument.
    this(null, reason);
  }

  public SourceFilterInvalidException(final Exception cause, final Reason reason) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_INVALID_SOURCE_FILTER);
    this.reason = reason;
  }

  public SourceFilterInvalidException(final Reason reason, final String[] messageArgs) {
    // messageArgs are not passed to super, so getErrorCodeArguments() returns an empty array here.
    super(ErrorCode.RECORD_DATA_SYNC_INVALID_SOURCE_FILTER);
    this.reason = reason;
    this.messageArgs = messageArgs;
  }

  public SourceFilterInvalidException(final List<SourceFilterMismatch> sourceFilterMismatches) {
    super(ErrorCode.RECORD_DATA_SYNC_INVALID_SOURCE_FILTER);
    // The reason is always SOURCE_FIELD_MISMATCH. The list is stored as given, without a copy.
    this.reason = Reason.SOURCE_FIELD_MISMATCH;
    this.sourceFilterMismatches = sourceFilterMismatches;
  }

  public Reason getReason() {
    return reason;
  }

  public List<SourceFilterMismatch> getSourceFilterMismatches() {
    return sourceFilterMismatches;
  }

  public String[] getMessageArgs() {
    return messageArgs;
  }
}
