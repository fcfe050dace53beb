// Stand-in for the host process report engine's report runner.
package com.torneno.process.analytics2.service;

import com.torneno.suiteapi.process.analytics2.ReportData;

/** Stand-in for the host process report engine's report runner. */
public interface OceanService {
  /**
   * Runs the report: the rows of its context's objects that pass its filters, sorted, and the
   * requested page of them. The flag asks for the total count of rows too (the stand-in always
   * counts them).
   */
  ReportResultPageRows getOceanReportPage(ReportData reportData, boolean countAll) throws InvalidSorting;
}
