package com.torneno.record.domain;

import com.torneno.core.expr.portable.cdt.RecordActionDialogSize;

public final class RecordActionUtils {

  protected static final RecordActionDialogSize DEFAULT_RECORD_ACTION_DIALOG_SIZE = RecordActionDialogSize.LARGE;

  private RecordActionUtils() {}

  /**
   * Map a client dialog size to the byte stored in the suite database
   * <p>
   * We store the dialog-size of a record action as a byte in the suite DB.
   *
   * @param dialogSize dialog size to convert
   * @return
   * <ul>
   *   <li>0: LARGE (default)</li>
   *   <li>1: MEDIUM</li>
   *   <li>2: SMALL</li>
   * </ul>
   */
  protected static byte getByteFromDialogSize(RecordActionDialogSize dialogSize) {
    // A missing size is stored as 0, the same byte as LARGE.
    if (dialogSize == null) {
      return 0;
    }
    switch (dialogSize) {
      case SMALL:
        return 2;
      case MEDIUM:
        return 1;
      case LARGE:
      // LARGE and any unlisted value share byte 0, so they read back as LARGE.
      default:
        return 0;
    }
  }

  /**
   * Map a database-saved byte to the RecordActionDialogSize enum value
   *
   * @param dialogSizeByte to convert
   * @return RecordActionDialogSize enum value
   */
  protected static RecordActionDialogSize getDialogSizeFromByte(Byte dialogSizeByte) {
    // Any byte other than 1 or 2, including 0, maps to LARGE.
    RecordActionDialogSize dialogSize = DEFAULT_RECORD_ACTION_DIALOG_SIZE;
    if (dialogSizeByte == null) {
      return dialogSize;
    }
    if (dialogSizeByte == 2) {
      dialogSize = RecordActionDialogSize.SMALL;
    } else if (dialogSizeByte == 1) {
      dialogSize = RecordActionDialogSize.MEDIUM;
    }
    return dialogSize;
  }
}
