/*
 * Derives three values from one secret with HMAC-SHA256 and uses them to build tokens laid out as
 * header, IV, then AES ciphertext, all in URL-safe Base64. encrypt and decrypt share the header
 * and both compute the IV from the plaintext. This lets decrypt reject tokens from other keys by
 * their header, and altered tokens by recomputing the IV.
 */
package com.torneno.common.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts into URL-safe tokens and back. Deterministic: the same text gives the same
 * token (AES-CBC with an IV computed as an HMAC of the text, which decrypt checks). Every token of
 * one key starts with the same 24 characters, a header naming the key.
 */
public class Cryptographer {
  /** The purposes that have their own key. */
  public enum KeyAlias {
    OPAQUE_URL
  }

  /**
   * 18 bytes encode to exactly 24 Base64 characters with no leftover bits, so the header's text
   * prefix is identical in every token.
   */
  private static final int HEADER_BYTES = 18;
  private static final int IV_BYTES = 16;

  private final SecretKeySpec encryptionKey;
  private final byte[] macKey;
  private final byte[] header;
  private final Base64UrlSafe base64 = new Base64UrlSafe();

  /** @param secret at least 32 bytes of secret key material */
  public Cryptographer(byte[] secret) {
    if (secret == null || secret.length < 32) {
      throw new IllegalArgumentException("A cryptographer needs at least 32 bytes of key");
    }
    // Only the first 16 HMAC bytes are kept, giving an AES-128 key; the MAC key keeps all 32
    // bytes.
    this.encryptionKey = new SecretKeySpec(Arrays.copyOf(hmac(secret, "encryption"), 16), "AES");
    this.macKey = hmac(secret, "authentication");
    this.header = Arrays.copyOf(hmac(secret, "header"), HEADER_BYTES);
  }

  public String encrypt(String text) throws GeneralSecurityException {
    byte[] plain = text.getBytes(StandardCharsets.UTF_8);
    byte[] iv = Arrays.copyOf(hmac(macKey, plain), IV_BYTES);
    // A new Cipher per call lets the method run on many threads at once, since a Cipher instance
    // holds state.
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
    byte[] encrypted = cipher.doFinal(plain);
    // Example: a 5-byte text pads to 16 ciphertext bytes, so the token has 18 + 16 + 16 = 50
    // bytes, which is 67 Base64 characters.
    byte[] token = new byte[HEADER_BYTES + IV_BYTES + encrypted.length];
    System.arraycopy(header, 0, token, 0, HEADER_BYTES);
    System.arraycopy(iv, 0, token, HEADER_BYTES, IV_BYTES);
    System.arraycopy(encrypted, 0, token, HEADER_BYTES + IV_BYTES, encrypted.length);
    return base64.encode(token);
  }

  /** The text of a token made by encrypt with the same key; GeneralSecurityException for any other. */
  public String decrypt(String token) throws GeneralSecurityException {
    byte[] bytes;
    try {
      bytes = base64.decode(token);
    } catch (IllegalArgumentException e) {
      throw new GeneralSecurityException("Not a token", e);
    }
    // A token of 34 bytes or fewer cannot hold a ciphertext block; the header is compared in
    // constant time.
    if (bytes.length <= HEADER_BYTES + IV_BYTES
        || !MessageDigest.isEqual(header, Arrays.copyOf(bytes, HEADER_BYTES))) {
      throw new GeneralSecurityException("Not a token of this key");
    }
    byte[] iv = Arrays.copyOfRange(bytes, HEADER_BYTES, HEADER_BYTES + IV_BYTES);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
    // Wrong padding after decryption throws BadPaddingException, which is itself a
    // GeneralSecurityException.
    byte[] plain = cipher.doFinal(bytes, HEADER_BYTES + IV_BYTES, bytes.length - HEADER_BYTES - IV_BYTES);
    // Recomputing the IV from the decrypted text and comparing it with the stored IV catches any
    // change to the IV or the ciphertext.
    if (!MessageDigest.isEqual(iv, Arrays.copyOf(hmac(macKey, plain), IV_BYTES))) {
      throw new GeneralSecurityException("Token was altered");
    }
    return new String(plain, StandardCharsets.UTF_8);
  }

  private static byte[] hmac(byte[] key, String label) {
    return hmac(key, label.getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] hmac(byte[] key, byte[] data) {
    try {
      // A new Mac per call means no state is shared; a missing algorithm or a rejected key becomes
      // an IllegalStateException.
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("HmacSHA256 is not available", e);
    }
  }
}
