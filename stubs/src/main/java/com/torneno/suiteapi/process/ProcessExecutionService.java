// Stand-in for the host process engine's execution service: the tasks of running processes.
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.process.exceptions.InvalidProcessException;

/** Stand-in for the host process engine's execution service: the tasks of running processes. */
public interface ProcessExecutionService {
  /**
   * The process's open tasks as a page of {@link TaskSummary}s from the start index; a batch size
   * of -1 returns all of them.
   */
  ResultPage getLingeringTasksForProcess(Long processId, boolean includeSubProcesses, int startIndex, int batchSize,
    Integer sortProperty, Integer sortOrder) throws InvalidProcessException;
}
