/*
 * Reads each built-in type's id from the type registry once, when the class loads. The ids
 * therefore follow the registry's numbering rather than numbers fixed here. If any lookup throws
 * during initialization, the class fails to load and none of its constants can be used.
 */
package com.torneno.type;

import com.torneno.core.expr.portable.Type;
import javax.xml.namespace.QName;

/**
 * Ids of the built-in datatypes, as the type registry ({@link Type}) numbers them.
 */
public final class AppianTypeLong {
  public static final Long NULL = Type.NULL.getTypeId();
  public static final Long INTEGER = Type.INTEGER.getTypeId();
  public static final Long DOUBLE = Type.DOUBLE.getTypeId();
  public static final Long STRING = Type.STRING.getTypeId();
  public static final Long BOOLEAN = Type.BOOLEAN.getTypeId();
  public static final Long DATE = Type.DATE.getTypeId();
  public static final Long TIME = Type.TIME.getTypeId();
  public static final Long TIMESTAMP = Type.TIMESTAMP.getTypeId();
  public static final Long USERNAME = Type.USERNAME.getTypeId();
  public static final Long GROUP = Type.GROUP.getTypeId();
  public static final Long PROCESS = Type.PROCESS.getTypeId();
  public static final Long DICTIONARY = Type.DICTIONARY.getTypeId();
  public static final Long MAP = Type.MAP.getTypeId();
  /** The type of record type design objects. */
  public static final Long RECORD_TYPE_ID = Type.RECORD_TYPE.getTypeId();
  /** Expression text. */
  public static final Long EXPRESSION = registered("Expression");
  /** A reference to a design object by its original key (an {@code core.expr.Id}). */
  public static final Long ID_REFERENCE = registered("IdReference");

  public static final Long LIST_OF_INTEGER = Type.LIST_OF_INTEGER.getTypeId();
  public static final Long LIST_OF_STRING = Type.LIST_OF_STRING.getTypeId();
  public static final Long LIST_OF_BOOLEAN = Type.LIST_OF_BOOLEAN.getTypeId();
  public static final Long LIST_OF_MAP = Type.LIST_OF_MAP.getTypeId();

  private AppianTypeLong() {
  }

  private static Long registered(String localName) {
    // Builds the qualified name in Type.NAMESPACE, for example with local name "Expression", and
    // reads the id of the type found.
    return Type.getType(new QName(Type.NAMESPACE, localName)).getTypeId();
  }
}
