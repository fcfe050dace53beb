/*
 * A thin wrapper over java.util.Base64; decode throws IllegalArgumentException on malformed text,
 * which Cryptographer turns into a GeneralSecurityException.
 */
package com.torneno.common.crypto;

import java.util.Base64;

/** Base64 with the URL-safe alphabet ('-' and '_') and no padding. */
public class Base64UrlSafe {

  public String encode(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  public byte[] decode(String text) {
    return Base64.getUrlDecoder().decode(text);
  }
}
