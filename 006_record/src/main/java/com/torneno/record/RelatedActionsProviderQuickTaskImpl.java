/*
 * Lists the lingering quick tasks of the process whose id is the record id, and turns each task
 * into a related action. The record id string is parsed as a long process id. The tasks are
 * fetched from the process execution service, sorted by task name ascending, and each task summary
 * maps to one RelatedAction in the same order. The time the whole lookup takes is logged at debug
 * level. The overload that also takes a dashboard URL stub returns an empty immutable list.
 */
package com.torneno.record;

import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.TaskSummary;
import com.torneno.suiteapi.process.exceptions.InvalidProcessException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Retrieves related actions corresponding to the lingering quick tasks of a process.
 *
 */
public class RelatedActionsProviderQuickTaskImpl implements RelatedActionsProvider {
  private static final Logger LOG = Logger.getLogger(RelatedActionsProviderQuickTaskImpl.class);
  /**
   * Service used for the task lookup; it is set once by the constructor.
   */
  private ProcessExecutionService pes;

  /**
   * Constructs an instance of RelatedActionsProviderQuickTaskImpl.
   *
   * @param pes the ProcessExecutionSevice used to make calls to retrieve related actions.
   */
  public RelatedActionsProviderQuickTaskImpl(ProcessExecutionService pes) {
    this.pes = pes;
  }

  @Override
  public List<RelatedAction> getRelatedActions(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId) {

    long start = System.nanoTime();
    // Long.valueOf throws NumberFormatException when the record id string is not a decimal number,
    // so only numeric record ids reach the service.
    Long longId = Long.valueOf(recordId.getRecordIdString());
    ResultPage rp;
    try {
      rp = pes.getLingeringTasksForProcess(
            longId,
            true,
            0,
            -1,
            TaskSummary.SORT_BY_NAME,
            Constants.SORT_ORDER_ASCENDING);
    } catch (InvalidProcessException e) {
      // The method declares no checked exceptions, so an invalid process id is rethrown wrapped in
      // an unchecked exception.
      throw new AppianRuntimeException(e);
    }
    TaskSummary[] taskSummaries = (TaskSummary[]) (TaskSummary[]) rp.getResults();

    List<RelatedAction> result = Lists.newArrayList();
    for (TaskSummary ts : taskSummaries) {
      // Every action gets a null image. The display name, description and id come from the task,
      // and mobile availability copies the task's own flag.
      Object emptyImageObject = null;
      RelatedAction relatedAction = new RelatedAction(emptyImageObject,
                                                      ts.getDisplayName(),
                                                      ts.getDescription(),
                                                      ts.getId(),
                                                      true,
                                                      ts.isMobileEnabled());
      result.add(relatedAction);
    }
    long end = System.nanoTime();
    // The conversion truncates: for example, a difference of 2,500,000 ns is logged as 2 ms.
    long elapsedMs = TimeUnit.NANOSECONDS.toMillis(end - start);
    LOG.debug("Time to retrieve quick tasks for related actions (ms): " + elapsedMs);
    return result;
  }

  @Override
  public List<RelatedAction> getRelatedActions(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, String dashboardUrlStub) {
    // Both arguments are ignored; in this class quick tasks come only from the single-argument
    // overload.
    return ImmutableList.<RelatedAction> of();
  }
}
