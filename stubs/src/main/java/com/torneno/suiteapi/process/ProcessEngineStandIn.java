// Stand-in for the host process engine, in memory: the process models, the open tasks of processes
// (a process with report rows and no tasks has none), and the report rows of each report context
// (a process model, a task, a user) that it is given.
package com.torneno.suiteapi.process;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import com.torneno.process.analytics2.service.InvalidSorting;
import com.torneno.process.analytics2.service.OceanService;
import com.torneno.process.analytics2.service.ReportResultPageRows;
import com.torneno.record.data.bridge.AbstractLogicalFilter;
import com.torneno.common.query.LogicalOperator;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.Filter;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.process.analytics2.SimpleColumnFilter;
import com.torneno.suiteapi.process.exceptions.InvalidProcessException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

/**
 * Stand-in for the host process engine, in memory: the process models, the open tasks of
 * processes, and the report rows of each report context (a process model, a task, a user) that
 * it is given. Reports are computed from those rows: each column takes the row's value for the
 * column's expression, then the report's filters, sort and page apply.
 */
public class ProcessEngineStandIn implements ProcessDesignService, ProcessExecutionService, ProcessAnalyticsService, OceanService {
  private final Map<Long, ProcessModel> modelsById = new ConcurrentHashMap<>();
  private final Map<Long, List<TaskSummary>> tasksByProcess = new ConcurrentHashMap<>();
  private final Map<LocalObject, List<Map<String, TypedValue>>> rowsByContext = new ConcurrentHashMap<>();

  public void addProcessModel(ProcessModel model) {
    modelsById.put(model.getId(), model);
  }

  public void addTask(TaskSummary task) {
    tasksByProcess.computeIfAbsent(task.getProcessId(), k -> new CopyOnWriteArrayList<>()).add(task);
  }

  /** Adds a report row of the context: its "id" and its values by the expression that computes each. */
  public void addReportRow(LocalObject context, TypedValue id, Map<String, TypedValue> valuesByExpression) {
    Map<String, TypedValue> row = new LinkedHashMap<>(valuesByExpression);
    row.put("id", id);
    rowsByContext.computeIfAbsent(context, k -> new CopyOnWriteArrayList<>()).add(row);
  }

  @Override
  public ProcessModel getProcessModel(Long id) throws InvalidProcessModelException {
    ProcessModel model = id == null ? null : modelsById.get(id);
    if (model == null) {
      throw new InvalidProcessModelException("No process model with id " + id);
    }
    return model;
  }

  @Override
  public ProcessModel getProcessModelByUuid(String uuid) throws InvalidProcessModelException {
    return modelsById.values().stream().filter(m -> m.getUuid().equals(uuid)).findFirst()
      .orElseThrow(() -> new InvalidProcessModelException("No process model with uuid " + uuid));
  }

  @Override
  public ProcessVariable[] getProcessVariablesForModel(String processModelUuid, boolean includeHidden)
    throws InvalidProcessModelException {
    return getProcessModelByUuid(processModelUuid).getProcessVariables();
  }

  @Override
  public ResultPage getLingeringTasksForProcess(Long processId, boolean includeSubProcesses, int startIndex, int batchSize,
    Integer sortProperty, Integer sortOrder) throws InvalidProcessException {
    List<TaskSummary> tasks = tasksByProcess.get(processId);
    if (tasks == null && !hasReportRowOfProcess(processId)) {
      throw new InvalidProcessException("No process with id " + processId);
    }
    List<TaskSummary> sorted = tasks == null ? new ArrayList<>() : new ArrayList<>(tasks);
    if (TaskSummary.SORT_BY_NAME.equals(sortProperty)) {
      Comparator<TaskSummary> byName = Comparator.comparing(TaskSummary::getDisplayName, Comparator.nullsFirst(String::compareTo));
      sorted.sort(Constants.SORT_ORDER_DESCENDING.equals(sortOrder) ? byName.reversed() : byName);
    }
    List<TaskSummary> page = page(sorted, startIndex, batchSize);
    return new ResultPage(page.toArray(new TaskSummary[0]), sorted.size());
  }

  private boolean hasReportRowOfProcess(Long processId) {
    TypedValue process = new TypedValue(AppianTypeLong.PROCESS, processId);
    return rowsByContext.values().stream().flatMap(List::stream).anyMatch(row -> process.equals(row.get("id")));
  }

  @Override
  public ReportResultPageRows getOceanReportPage(ReportData rd, boolean countAll) throws InvalidSorting {
    List<Map<String, TypedValue>> rows = new ArrayList<>();
    for (LocalObject context : rd.getContext()) {
      rows.addAll(rowsByContext.getOrDefault(context, List.of()));
    }
    List<Map<String, TypedValue>> kept = new ArrayList<>();
    for (Map<String, TypedValue> row : rows) {
      if (passesAll(rd, row, rd.getBaseFilters(), true)) {
        kept.add(row);
      }
    }
    if (rd.getColumns().length > 0) {
      Column sortColumn = rd.getColumnByLocalId(rd.getSortColumnLocalId());
      if (sortColumn == null) {
        throw new InvalidSorting("The report has no column " + rd.getSortColumnLocalId() + " to sort by");
      }
      Comparator<Map<String, TypedValue>> order = (a, b) -> compare(value(a, sortColumn), value(b, sortColumn));
      kept.sort(Constants.SORT_ORDER_DESCENDING.equals(rd.getSortOrder()) ? order.reversed() : order);
    }
    List<ReportResultPageRows.Row> out = new ArrayList<>();
    for (Map<String, TypedValue> row : page(kept, rd.getStartIndex(), rd.getBatchSize())) {
      Map<String, TypedValue> data = new LinkedHashMap<>();
      data.put("id", row.get("id"));
      for (Column c : rd.getColumns()) {
        data.put(c.getStringId(), row.get(c.getExpression()));
      }
      out.add(new ReportResultPageRows.Row(data));
    }
    return new ReportResultPageRows(out.toArray(new ReportResultPageRows.Row[0]), kept.size());
  }

  private static <T> List<T> page(List<T> all, int startIndex, int batchSize) {
    int from = Math.max(0, Math.min(startIndex, all.size()));
    int to = batchSize < 0 ? all.size() : Math.min(all.size(), from + batchSize);
    return all.subList(from, to);
  }

  private static Object value(Map<String, TypedValue> row, Column c) {
    TypedValue tv = c == null ? null : row.get(c.getExpression());
    return tv == null ? null : tv.getValue();
  }

  private static boolean passesAll(ReportData rd, Map<String, TypedValue> row, Filter[] filters, boolean and) {
    if (filters == null || filters.length == 0) {
      return true;
    }
    for (Filter f : filters) {
      boolean passes = passes(rd, row, f);
      if (and && !passes) {
        return false;
      }
      if (!and && passes) {
        return true;
      }
    }
    return and;
  }

  private static boolean passes(ReportData rd, Map<String, TypedValue> row, Filter f) {
    if (f == null || !f.isApply()) {
      return true;
    }
    if (f instanceof AbstractLogicalFilter) {
      AbstractLogicalFilter lf = (AbstractLogicalFilter) f;
      return passesAll(rd, row, lf.getConditions(), lf.getOperator() != LogicalOperator.OR);
    }
    if (!(f instanceof SimpleColumnFilter)) {
      throw new IllegalArgumentException("Unsupported report filter " + f.getClass().getName());
    }
    SimpleColumnFilter scf = (SimpleColumnFilter) f;
    Object actual = value(row, rd.getColumnByLocalId(scf.getColumnLocalId()));
    Object expected = scf.getValue() == null ? null : scf.getValue().getValue();
    switch (scf.getComparisonType()) {
      case EQUAL:
        return compare(actual, expected) == 0;
      case NOT_EQUAL:
        return compare(actual, expected) != 0;
      case LESS_THAN:
        return actual != null && compare(actual, expected) < 0;
      case LESS_THAN_OR_EQUAL:
        return actual != null && compare(actual, expected) <= 0;
      case GREATER_THAN:
        return actual != null && compare(actual, expected) > 0;
      case GREATER_THAN_OR_EQUAL:
        return actual != null && compare(actual, expected) >= 0;
      case BETWEEN: {
        List<Object> bounds = items(expected);
        return actual != null && bounds.size() == 2 && compare(actual, bounds.get(0)) >= 0 && compare(actual, bounds.get(1)) <= 0;
      }
      case LIKE:
        return actual != null && like(String.valueOf(expected)).matcher(String.valueOf(actual)).matches();
      case NOT_LIKE:
        return actual == null || !like(String.valueOf(expected)).matcher(String.valueOf(actual)).matches();
      case IN:
        return items(expected).stream().anyMatch(e -> compare(actual, e) == 0);
      case NOT_IN:
        return items(expected).stream().noneMatch(e -> compare(actual, e) == 0);
      default:
        throw new IllegalArgumentException("Unsupported comparison " + scf.getComparisonType());
    }
  }

  private static List<Object> items(Object value) {
    if (value instanceof Object[]) {
      return Arrays.asList((Object[]) value);
    }
    if (value instanceof Collection) {
      return new ArrayList<>((Collection<?>) value);
    }
    List<Object> one = new ArrayList<>();
    one.add(value);
    return one;
  }

  /** A pattern in which "*" is any text, "?" any one character and "[c]" the character c itself. */
  private static Pattern like(String pattern) {
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '*') {
        regex.append(".*");
      } else if (c == '?') {
        regex.append('.');
      } else if (c == '[' && i + 2 < pattern.length() && pattern.charAt(i + 2) == ']') {
        regex.append(Pattern.quote(String.valueOf(pattern.charAt(i + 1))));
        i += 2;
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compare(Object a, Object b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    if (a instanceof Number && b instanceof Number) {
      return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
    }
    if (a instanceof Comparable && a.getClass().isInstance(b)) {
      return ((Comparable) a).compareTo(b);
    }
    return Objects.equals(a, b) ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
  }
}
