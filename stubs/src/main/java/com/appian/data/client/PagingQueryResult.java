// Replacement for the data service client.
package com.appian.data.client;

import java.util.List;
import java.util.Map;

/**
 * One page of a query's rows. Cursors are row offsets;
 * the last page's cursor is "end".
 */
public final class PagingQueryResult {
  private final List<Map<String, Object>> page;
  private final PageInfo pageInfo;

  public PagingQueryResult(List<Map<String, Object>> page, PageInfo pageInfo) {
    this.page = page;
    this.pageInfo = pageInfo;
  }

  public List<Map<String, Object>> getPage() {
    return page;
  }

  public PageInfo getPageInfo() {
    return pageInfo;
  }

  /** Cursors of the current, next and last page. */
  public static final class PageInfo {
    private final String current;
    private final String next;
    private final String end;

    public PageInfo(String current, String next, String end) {
      this.current = current;
      this.next = next;
      this.end = end;
    }

    public String getCurrent() {
      return current;
    }

    public String getNext() {
      return next;
    }

    public String getEnd() {
      return end;
    }
  }
}
