/*
 * Draws eight-character strings from 36 symbols with SecureRandom and returns the first one that
 * the caller's check accepts, trying at most 1000 times before giving up.
 */
package com.torneno.common;

import com.google.common.base.Function;

import java.security.SecureRandom;

/** Makes random strings (lower-case letters and digits) until one passes a uniqueness check. */
public final class UniqueStringGenerator {
  private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
  private static final int LENGTH = 8;
  private static final int MAX_ATTEMPTS = 1000;
  private static final SecureRandom RANDOM = new SecureRandom();

  private UniqueStringGenerator() {
  }

  /** A string for which isUnique gives true; IllegalStateException when none is found. */
  public static String generateUniqueString(Function<String, Boolean> isUnique) {
    // Each attempt builds a fresh candidate; with 36^8 possible strings, a thousand rejections
    // means the check refuses nearly everything.
    for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
      StringBuilder sb = new StringBuilder(LENGTH);
      for (int i = 0; i < LENGTH; i++) {
        sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
      }
      String candidate = sb.toString();
      // Comparing with Boolean.TRUE makes a null answer from the check count as not unique instead
      // of throwing.
      if (Boolean.TRUE.equals(isUnique.apply(candidate))) {
        return candidate;
      }
    }
    throw new IllegalStateException("No unique string found in " + MAX_ATTEMPTS + " attempts");
  }
}
