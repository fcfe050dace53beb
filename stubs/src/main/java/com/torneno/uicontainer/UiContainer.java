// Stand-in for the host's report container: a report page, addressed by its url stub.
package com.torneno.uicontainer;

import java.io.Serializable;

/** Stand-in for the host's report container: a report page, addressed by its url stub. */
public class UiContainer implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String urlStub;

  public UiContainer(String urlStub) {
    this.urlStub = urlStub;
  }

  public String getUrlStub() {
    return urlStub;
  }
}
