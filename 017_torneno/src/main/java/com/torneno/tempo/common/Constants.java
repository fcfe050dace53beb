/*
 * Groups constant names for the interface: URL templates filled in by position, link relation
 * strings and the names of extra record properties. The outer class holds nothing but these nested
 * enums.
 */
package com.torneno.tempo.common;

/** Names and URL templates of the Tempo interface. */
public final class Constants {
  private Constants() {
  }

  /** Relative URL templates; each "{}" is replaced, in order, by an argument of {@link #expand}. */
  public enum TempoUrls {
    FILE_SERVLET("doc/upload"),
    WEB_FILE_SERVLET("doc/upload/web"),
    RECORDS_API("rest/a/records"),
    RECORD_TYPE("rest/a/records/type/{}"),
    RECORD("rest/a/records/type/{}/item/{}");

    private final String template;

    TempoUrls(String template) {
      this.template = template;
    }

    /** The template with its placeholders replaced by the arguments; too few arguments throw. */
    public String expand(Object... args) {
      StringBuilder sb = new StringBuilder();
      int from = 0;
      int arg = 0;
      // Each pass finds the next "{}" after the previous one, then copies the literal text before
      // it and the next argument. For example, RECORD.expand("cases", 42) gives
      // "rest/a/records/type/cases/item/42".
      for (int at = template.indexOf("{}"); at >= 0; at = template.indexOf("{}", from)) {
        // Extra arguments are ignored. Only a shortage throws, and the message names the constant.
        if (arg >= args.length) {
          throw new IllegalArgumentException(name() + " needs more than " + args.length + " arguments");
        }
        sb.append(template, from, at).append(args[arg++]);
        from = at + 2;
      }
      // Appends the text after the last placeholder, or the whole template when it has no
      // placeholder.
      return sb.append(template.substring(from)).toString();
    }
  }

  /** Relations of hypermedia links. */
  public enum LinkRel {
    UPDATE("update"), UPLOAD("x-upload"), UPLOAD_WEB("x-upload-web"), RECORD_LISTVIEW("x-record-listview");

    private final String rel;

    LinkRel(String rel) {
      this.rel = rel;
    }

    /**
     * Returns the relation string, so the constant can be concatenated directly into link text.
     */
    @Override
    public String toString() {
      return rel;
    }
  }

  /** Properties that the interface adds to a record beyond its fields. */
  public enum RecordPropertyExtensionNames {
    OPAQUE_RECORD_INSTANCE_ID("opaqueRecordInstanceId");

    private final String extensionName;

    RecordPropertyExtensionNames(String extensionName) {
      this.extensionName = extensionName;
    }

    public String getExtensionName() {
      return extensionName;
    }
  }
}
