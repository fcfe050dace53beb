// Stand-in for the host's connected-system templates: the default logo URL of each template that
// has one.
package com.torneno.connectedsystems.templateframework.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host's connected-system templates: the default logo URL of each template that has one. */
public class ConnectedSystemTemplateLogoProvider {
  private final Map<String, String> logoUrlsByTemplateId;

  public ConnectedSystemTemplateLogoProvider() {
    this(Collections.emptyMap());
  }

  public ConnectedSystemTemplateLogoProvider(Map<String, String> logoUrlsByTemplateId) {
    this.logoUrlsByTemplateId = new HashMap<>(logoUrlsByTemplateId);
  }

  /** The template's default logo URL, or null when the template has none. */
  public String get(String templateId) {
    return templateId == null ? null : logoUrlsByTemplateId.get(templateId);
  }
}
