/*
 * Two client kinds, each carrying the string that interface expressions compare against; each
 * string equals the constant's own name.
 */
package com.torneno.common.clientstate;

/** The client that a request comes from: the Tempo work interface or a Site. */
public enum ClientMode {
  TEMPO("TEMPO"), SITES("SITES");

  private final String sailValue;

  ClientMode(String sailValue) {
    this.sailValue = sailValue;
  }

  /** The mode's name as interface expressions see it (env!clientMode). */
  public String getSailValue() {
    return sailValue;
  }
}
