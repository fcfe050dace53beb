// Stand-in for the host process report engine's filter: one condition on a report's rows.
package com.torneno.suiteapi.process.analytics2;

import java.io.Serializable;

/** Stand-in for the host process report engine's filter: one condition on a report's rows. */
public interface Filter extends Serializable {
  /** The kind of filter, one of the TYPE constants of the implementations. */
  int getFilterType();

  /** Whether the filter is applied; an unapplied filter keeps every row. */
  boolean isApply();
}
