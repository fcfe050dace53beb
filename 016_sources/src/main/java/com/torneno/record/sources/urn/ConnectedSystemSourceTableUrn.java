package com.torneno.record.sources.urn;

import java.util.Arrays;
import java.util.List;

public class ConnectedSystemSourceTableUrn extends RootSourceTableUrn {

  public static final String CONNECTED_SYSTEM_SOURCE_SYSTEM_TYPE = "connected-systems";

  private static final String SOURCE_SYSTEM_TYPE_KEY = "sourceSystemType";
  private static final String CONNECTED_SYSTEM_TYPE_KEY = "connectedSystemType";
  private static final String CONNECTED_SYSTEM_UUID_KEY = "connectedSystemUuid";
  private static final String TABLE_NAME_KEY = "tableName";

  /**
   * This order sets the order of the connected-system elements within a URN.
   */
  private static final List<String> elements =
      Arrays.asList(SOURCE_SYSTEM_TYPE_KEY, CONNECTED_SYSTEM_TYPE_KEY, CONNECTED_SYSTEM_UUID_KEY, TABLE_NAME_KEY);

  /**
   * Parse a string into a valid Connected System Table URN
   *
   * @param sourceUrn URN representation
   * @return valid Connected System Table URN if one can be created; otherwise, throws an
   *         UrnParseException
   * @throws UrnParseException
   */
  public static ConnectedSystemSourceTableUrn parse(String sourceUrn) {
    ConnectedSystemSourceTableUrn urn = ConnectedSystemSourceTableUrn.safeParse(sourceUrn);
    // Only this method throws on a parse error. safeParse returns the URN with the error attached.
    if (urn.getParseError() != null) {
      throw urn.getParseError();
    }
    return urn;
  }

  /**
   * Attempt to parse a string into a valid Connected System Table URN. Always returns a URN even if
   * parsing failed. Check for parsing error by testing getParseError() == null
   *
   * @param sourceUrn URN representation
   * @return an instance of ConnectedSystemSourceTableUrn going through best-effort to parse the provided string
   */
  public static ConnectedSystemSourceTableUrn safeParse(String sourceUrn) {
    return new ConnectedSystemSourceTableUrn(sourceUrn);
  }

  public ConnectedSystemSourceTableUrn(String connectedSystemType, String connectedSystemUuid,
      String tableName) {
    // The source system type is always fixed here, whatever the other arguments are.
    values.put(SOURCE_SYSTEM_TYPE_KEY, CONNECTED_SYSTEM_SOURCE_SYSTEM_TYPE);
    values.put(CONNECTED_SYSTEM_TYPE_KEY, connectedSystemType);
    values.put(CONNECTED_SYSTEM_UUID_KEY, connectedSystemUuid);
    values.put(TABLE_NAME_KEY, tableName);
  }

  private ConnectedSystemSourceTableUrn(String sourceUrn) {
    super(sourceUrn);
  }

  public String getConnectedSystemType() {
    return values.get(CONNECTED_SYSTEM_TYPE_KEY);
  }

  /**
   * The source system key is the connected system UUID.
   */
  public String getSourceSystemKey() {
    return values.get(CONNECTED_SYSTEM_UUID_KEY);
  }

  public String getTableName() {
    return values.get(TABLE_NAME_KEY);
  }

  @Override
  public List<String> getElements() {
    List<String> allElements = super.getElements();
    // Mutates the list from super.getElements(), so the parent must return a fresh, modifiable
    // list. The four keys come after the parent's elements, in the order listed below.
    allElements.addAll(elements);
    return allElements;
  }
}
