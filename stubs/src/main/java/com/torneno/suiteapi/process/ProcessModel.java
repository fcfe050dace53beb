// Stand-in for the host process engine's process model: the design of a process, held by
// ProcessEngineStandIn.
package com.torneno.suiteapi.process;

import java.io.Serializable;

import com.torneno.suiteapi.common.LocaleString;

/**
 * Stand-in for the host process engine's process model: the design of a process, held by
 * {@link ProcessEngineStandIn}.
 */
public class ProcessModel implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Long id;
  private final String uuid;
  private final LocaleString name;
  private final LocaleString description;
  private final ProcessVariable[] processVariables;

  public ProcessModel(Long id, String uuid, LocaleString name, LocaleString description, ProcessVariable... processVariables) {
    this.id = id;
    this.uuid = uuid;
    this.name = name;
    this.description = description;
    this.processVariables = processVariables.clone();
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public LocaleString getName() {
    return name;
  }

  public LocaleString getDescription() {
    return description;
  }

  public ProcessVariable[] getProcessVariables() {
    return processVariables.clone();
  }

  /** What a user sees of a model before starting it. */
  public Descriptor getDescriptor() {
    return new Descriptor(id, uuid, name, description);
  }

  /** The id, uuid, name and description of a process model. */
  public static class Descriptor implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String uuid;
    private final LocaleString name;
    private final LocaleString description;

    public Descriptor(Long id, String uuid, LocaleString name, LocaleString description) {
      this.id = id;
      this.uuid = uuid;
      this.name = name;
      this.description = description;
    }

    public Long getId() {
      return id;
    }

    public String getUuid() {
      return uuid;
    }

    public LocaleString getName() {
      return name;
    }

    public LocaleString getDescription() {
      return description;
    }
  }
}
