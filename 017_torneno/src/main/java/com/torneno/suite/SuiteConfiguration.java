/*
 * Reads server-wide settings under the conf.suite prefix through AbstractConfiguration.
 */
package com.torneno.suite;

import com.torneno.common.config.AbstractConfiguration;

/** Settings of the whole server, read as "conf.suite.*" from the settings file. */
public class SuiteConfiguration extends AbstractConfiguration {
  public SuiteConfiguration() {
    super("conf.suite", true);
  }

  /** The server's absolute base URI, without a trailing slash: conf.suite.baseUri. */
  public String getBaseUri() {
    String uri = getString("baseUri", "http://localhost:8080/suite");
    // Strips one trailing slash, so "x/suite/" becomes "x/suite". A value that ends in two slashes
    // keeps one of them.
    return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
  }
}
