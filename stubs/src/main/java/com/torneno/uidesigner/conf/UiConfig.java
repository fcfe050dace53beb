// Stand-in for the host's interface client configuration, which the records code only passes along.
package com.torneno.uidesigner.conf;

import java.io.Serializable;

/** Stand-in for the host's interface client configuration, which the records code only passes along. */
public class UiConfig implements Serializable {
  private static final long serialVersionUID = 1L;
}
