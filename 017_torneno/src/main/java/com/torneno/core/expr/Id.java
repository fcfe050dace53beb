/*
 * Identifies a name in expression text by its domain and case-insensitive name, keeping the name
 * as written for display. Equality and hashing use the domain and the lower-cased name.
 */
package com.torneno.core.expr;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

/** An identifier in expression text: a domain and a name. Names compare without regard to case. */
public final class Id implements Serializable {
  private final Domain domain;
  private final String name;

  public Id(Domain domain, String name) {
    // A null domain becomes DEFAULT, so domain is never null.
    this.domain = domain == null ? Domain.DEFAULT : domain;
    this.name = Objects.requireNonNull(name, "name");
  }

  /** Parses "domain!name"; text without "!" is a name in the default domain. */
  public Id(String text) {
    this(text, false);
  }

  /** With {@code literalName} the whole text is the name, even if it holds "!". */
  public Id(String text, boolean literalName) {
    // Splits at the first "!". "rv!Record" gives domain rv and name "Record", "a!b!c" gives domain
    // a and name "b!c", and "!x" gives the default domain.
    int bang = literalName ? -1 : text.indexOf('!');
    this.domain = bang < 0 ? Domain.DEFAULT : Domain.forPrefix(text.substring(0, bang));
    this.name = bang < 0 ? text : text.substring(bang + 1);
  }

  public Domain getDomain() {
    return domain;
  }

  public String getName() {
    return name;
  }

  /** The name in lower case, as identifiers are matched. */
  public String getKey() {
    return name.toLowerCase(Locale.US);
  }

  /** The identifier as written: "domain!name", or the name alone in the default domain. */
  public String getOriginalKey() {
    return domain.isDefault() ? name : domain.getPrefix() + "!" + name;
  }

  /** As {@link #getOriginalKey()}, taking {@code defaultDomain} as the one that is written without its prefix. */
  public String getOriginalKey(Domain defaultDomain) {
    // With defaultDomain RI, ri!total prints as "total" while rv!total keeps its prefix.
    return domain.isDefault() || domain == defaultDomain ? name : domain.getPrefix() + "!" + name;
  }

  public boolean isDomain(Domain d) {
    return domain == d;
  }

  public boolean isDomainOrDefault(Domain d) {
    return domain == d || domain.isDefault();
  }

  @Override
  public boolean equals(Object o) {
    // Domains compare by identity, which works because Domain interns one instance per prefix.
    // "RV!record" and "rv!RECORD" are equal.
    return o instanceof Id && ((Id) o).domain == domain && ((Id) o).getKey().equals(getKey());
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain.getPrefix(), getKey());
  }

  @Override
  public String toString() {
    return getOriginalKey();
  }
}
