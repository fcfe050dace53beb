// Stand-in for the host process engine's process variable: a named, typed variable of a process
// model.
package com.torneno.suiteapi.process;

import java.io.Serializable;

/** Stand-in for the host process engine's process variable: a named, typed variable of a process model. */
public class ProcessVariable implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String name;
  private final Long instanceType;

  public ProcessVariable(String name, Long instanceType) {
    this.name = name;
    this.instanceType = instanceType;
  }

  public String getName() {
    return name;
  }

  public Long getInstanceType() {
    return instanceType;
  }
}
