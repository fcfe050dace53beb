// Stand-in for the host connected-systems registry's entry: a connected system's uuid, display
// name, the template it was made from, and its custom logo's content id (null for none).
package com.torneno.connectedsystems.data;

import java.io.Serializable;

/**
 * Stand-in for the host connected-systems registry's entry: a connected system's uuid, display
 * name, the template it was made from, and its custom logo's content id (null for none).
 */
public class ConnectedSystemData implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String uuid;
  private final String displayName;
  private final String connectedSystemTemplateId;
  private final Long logoId;

  public ConnectedSystemData(String uuid, String displayName, String connectedSystemTemplateId, Long logoId) {
    this.uuid = uuid;
    this.displayName = displayName;
    this.connectedSystemTemplateId = connectedSystemTemplateId;
    this.logoId = logoId;
  }

  public String getUuid() {
    return uuid;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getConnectedSystemTemplateId() {
    return connectedSystemTemplateId;
  }

  public Long getLogoId() {
    return logoId;
  }
}
