// Stand-in for the host content registry's object: one version of a rule, data store or document.
package com.torneno.suiteapi.content;

import java.io.Serializable;

/** Stand-in for the host content registry's object: one version of a rule, data store or document. */
public class Content implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Long id;
  private final String uuid;
  private final String name;

  public Content(Long id, String uuid, String name) {
    this.id = id;
    this.uuid = uuid;
    this.name = name;
  }

  public Long getId() {
    return id;
  }

  /** The uuid of this version. */
  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }
}
