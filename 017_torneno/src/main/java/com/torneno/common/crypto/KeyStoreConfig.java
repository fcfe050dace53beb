/*
 * Resolves one master secret at construction, from the settings or at random, and lazily builds
 * one cached Cryptographer per alias from it.
 */
package com.torneno.common.crypto;

import com.torneno.common.config.SettingsFile;

import org.apache.log4j.Logger;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

/**
 * The program's secret keys. The master secret is the settings file's conf.crypto.masterKey
 * (Base64, at least 32 bytes); without it a random one is made at start, so tokens then do not
 * outlive the process. Each {@link Cryptographer.KeyAlias} gets its own key derived from it.
 */
public class KeyStoreConfig {
  private static final Logger LOG = Logger.getLogger(KeyStoreConfig.class);
  static final String MASTER_KEY_SETTING = "conf.crypto.masterKey";

  private final byte[] masterSecret;
  private final Map<Cryptographer.KeyAlias, Cryptographer> cryptographers = new EnumMap<>(Cryptographer.KeyAlias.class);

  public KeyStoreConfig() {
    String configured = SettingsFile.get(MASTER_KEY_SETTING);
    if (configured == null || configured.isEmpty()) {
      LOG.warn(MASTER_KEY_SETTING + " is not set; using a random key for this run");
      masterSecret = new byte[32];
      // With a random key, tokens issued by an earlier process fail decrypt because their header
      // no longer matches.
      new SecureRandom().nextBytes(masterSecret);
    } else {
      // The standard Base64 alphabet is used here, not the URL-safe one; malformed text makes the
      // constructor throw IllegalArgumentException.
      masterSecret = Base64.getDecoder().decode(configured);
    }
  }

  /**
   * Synchronized because EnumMap is not thread-safe; each alias is built once and then reused.
   * Example: a 32-byte master plus "OPAQUE_URL" gives a 42-byte secret.
   */
  public synchronized Cryptographer getCryptographer(Cryptographer.KeyAlias alias) {
    return cryptographers.computeIfAbsent(alias, a -> {
      byte[] aliasBytes = a.name().getBytes(StandardCharsets.UTF_8);
      byte[] secret = new byte[masterSecret.length + aliasBytes.length];
      System.arraycopy(masterSecret, 0, secret, 0, masterSecret.length);
      System.arraycopy(aliasBytes, 0, secret, masterSecret.length, aliasBytes.length);
      return new Cryptographer(secret);
    });
  }
}
