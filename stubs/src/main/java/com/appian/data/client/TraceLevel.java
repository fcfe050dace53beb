// Replacement for the data service client.
package com.appian.data.client;

/** How much of a request the service traces. */
public enum TraceLevel {
  DISABLED
}
