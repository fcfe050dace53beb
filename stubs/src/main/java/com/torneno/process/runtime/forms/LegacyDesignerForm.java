// Stand-in for the host's designer forms: the formats a form can be rendered in.
package com.torneno.process.runtime.forms;

/** Stand-in for the host's designer forms: the formats a form can be rendered in. */
public final class LegacyDesignerForm {
  private LegacyDesignerForm() {
  }

  public enum FormFormats {
    HTML, JSON, MOBILE
  }
}
