/*
 * Static helpers for reading a record type's security short as a set of bit flags. The private
 * constructor prevents instances. Each flag owns one bit, and isSupported tests a value for a flag
 * with a bitwise AND.
 */
package com.torneno.record.domain;

/**
 * A record type's security setting: a bit set of {@link RecordTypeSecurityFlags} held in a short.
 */
public final class RecordTypeSecurity {
  private RecordTypeSecurity() {}

  /** The flags of a security setting. PUBLIC is the highest bit in use. */
  public enum RecordTypeSecurityFlags {
    /** Every user may view the record type. */
    PUBLIC((short) 1);

    private final short bit;

    RecordTypeSecurityFlags(short bit) {
      this.bit = bit;
    }

    public short getBit() {
      return bit;
    }
  }

  public static boolean isSupported(RecordTypeSecurityFlags flag, short security) {
    // For example, with PUBLIC's bit 1, a security value of 1 gives 1 & 1 = 1, so true. A value of
    // 0 gives false.
    return (security & flag.bit) != 0;
  }

  /**
   * The lowest security value that includes PUBLIC. Since PUBLIC is the highest bit in use, a
   * value at or above it is public.
   */
  public static short getPublicValidSecurity() {
    // Returns PUBLIC's bit, which is 1.
    return RecordTypeSecurityFlags.PUBLIC.bit;
  }
}
