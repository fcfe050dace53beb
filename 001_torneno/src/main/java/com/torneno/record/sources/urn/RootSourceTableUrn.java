/*
 * Base for source-table URNs made of four fixed colon-separated elements. The values map starts
 * with each element mapped to its own name, so the no-arg form renders the fixed prefix. The
 * string constructor overwrites those values by position through initializeFromUrnString and keeps
 * any returned error instead of throwing. Subclasses override that method and the accessors to use
 * their own format.
 */
package com.torneno.record.sources.urn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class RootSourceTableUrn implements SourceTableUrn {

  public static final String SOURCE_TABLE_URN_PREFIX = "urn:appian:record:source";

  public static final String DELIMITER = ":";


  private final static List<String> elements = Arrays.asList("urn", "appian", "record", "source");
  protected final Map<String, String> values;

  private final RuntimeException parseError;

  public RootSourceTableUrn() {
    this.values = elements.stream().collect(Collectors.toMap(Function.identity(), Function.identity()));
    parseError = null;
  }

  public RootSourceTableUrn(String sourceUrn) {
    this.values = elements.stream().collect(Collectors.toMap(Function.identity(), Function.identity()));
    parseError = initializeFromUrnString(sourceUrn);
  }

  @Override
  public List<String> getElements() {
    return new ArrayList<>(elements);
  }

  public String getUrn() {
    // Joins the stored values in element order, so a successfully parsed "a:b:c:d" renders back as
    // "a:b:c:d".
    return getElements().stream().map(values::get).collect(Collectors.joining(DELIMITER));
  }

  @Override
  public RuntimeException getParseError() {
    return parseError;
  }


  @Override
  public String toString() {
    return getUrn();
  }

  @Override
  public boolean isSourceEqual(SourceTableUrn other) {
    if (this == other) { return true; }
    // Requires the exact same runtime class, so two different subclasses never match even with
    // equal key and table.
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    return Objects.equals(this.getSourceSystemKey(), other.getSourceSystemKey())
        && Objects.equals(this.getTableName(), other.getTableName());
  }

  protected RuntimeException initializeFromUrnString(String urn) {
    List<String> allElements = this.getElements();
    // urn must be non-null here. split drops trailing empty segments, so "a:b:c:" gives three
    // segments and is rejected. Segments are stored by position without being compared to the
    // fixed element names.
    String[] urnSegments = urn.split(DELIMITER);
    if (urnSegments.length != allElements.size()) {
      return new IllegalArgumentException(String.format("Unsupported URN Structure. Expected %s to have exactly %d elements delimited by '%s'.", urn, allElements.size(), DELIMITER));
    }
    IntStream.range(0, allElements.size()).boxed().forEach(i -> {
      String s = this.values.put(allElements.get(i), urnSegments[i]);
    });
    return null;
  }
}
