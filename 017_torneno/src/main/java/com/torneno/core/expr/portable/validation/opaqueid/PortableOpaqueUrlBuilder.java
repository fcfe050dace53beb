/*
 * Encodes a required content id and an optional version into an opaque text id.
 */
package com.torneno.core.expr.portable.validation.opaqueid;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Makes the opaque ids that URLs carry instead of internal ids: "i" followed by the URL-safe
 * Base64 of "contentId:version", so the same content and version always give the same id.
 */
public class PortableOpaqueUrlBuilder {
  public String makeContentIdOpaque(Long contentId, Integer version) {
    if (contentId == null) {
      throw new IllegalArgumentException("No content id given");
    }
    // A null version leaves the part after the colon empty, so (5, null) encodes "5:" and differs
    // from (5, 0), which encodes "5:0". The encoding drops Base64 padding.
    String plain = contentId + ":" + (version == null ? "" : version);
    return "i" + Base64.getUrlEncoder().withoutPadding().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
  }
}
