/*
 * Hashes text with SHA-256 and writes the digest as lower-case hex, through one static helper that
 * keeps no state.
 */
package com.torneno.common.strings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** String helpers. */
public final class AppianStringUtil {
  private AppianStringUtil() {
  }

  /** The SHA-256 hash of the text's UTF-8 bytes, as 64 lower-case hex digits. */
  public static String getSha256Hash(String text) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(64);
      for (byte b : hash) {
        // Each byte gives two hex digits, high half first, and the 0xf mask drops the sign bits
        // the shift carries in, so the byte -1 gives "ff".
        sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is not available", e);
    }
  }
}
