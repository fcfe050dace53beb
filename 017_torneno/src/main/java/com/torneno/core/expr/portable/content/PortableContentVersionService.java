package com.torneno.core.expr.portable.content;

/** Looks up content items (documents and folders) of the content registry. */
public interface PortableContentVersionService {
  /** The id of the content item with that UUID. */
  Long getIdByUuid(String uuid);
}
