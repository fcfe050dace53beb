// Stand-in for the host process report engine's filter base: holds whether the filter is applied.
package com.torneno.suiteapi.process.analytics2;

/** Stand-in for the host process report engine's filter base: holds whether the filter is applied. */
public abstract class BaseFilter implements Filter {
  private static final long serialVersionUID = 1L;
  private boolean apply = true;

  @Override
  public boolean isApply() {
    return apply;
  }

  public void setApply(boolean apply) {
    this.apply = apply;
  }
}
