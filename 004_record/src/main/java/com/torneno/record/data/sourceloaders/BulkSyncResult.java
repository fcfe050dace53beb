/*
 * Reports a bulk sync's row counts (source total, rows read, rows synced) and its cursor.
 */
package com.torneno.record.data.sourceloaders;

import com.torneno.record.data.query.Cursor;

public interface BulkSyncResult {

  int getTotalSourceRows();
  int getNumSourceRowsRead();
  int getNumRowsSynced();
  Cursor getCursor();
}
