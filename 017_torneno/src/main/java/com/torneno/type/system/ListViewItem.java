/*
 * One list view row reduced to its title, bound to XML as ListViewItem. The Field enum names each
 * field by keyword and by position, and equality rests on the title alone.
 */
package com.torneno.type.system;

import com.torneno.config.xsd.TypeQNameUtil;
import java.io.Serializable;
import java.util.Objects;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** One record as a list view shows it: the result of a record type's list view template. */
@XmlType(name = "ListViewItem")
public class ListViewItem implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final QName QNAME = new QName(TypeQNameUtil.NAMESPACE, "ListViewItem");

  private String title;

  /** The fields of a list view item, by keyword and by position in its constructor. */
  public enum Field {
    TITLE("title");

    private final String fieldName;

    Field(String fieldName) {
      this.fieldName = fieldName;
    }

    public String toFieldName() {
      return fieldName;
    }

    /**
     * The position is the enum ordinal, so TITLE is 0, the title's place in the constructor; any
     * new constant must be declared in the same order as the constructor parameters.
     */
    public int toPositionalValue() {
      return ordinal();
    }
  }

  public ListViewItem() {
  }

  public ListViewItem(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public boolean equals(Object o) {
    // Because of instanceof, a subclass instance equals a plain item with the same title; two
    // items with null titles are also equal.
    return o instanceof ListViewItem && Objects.equals(title, ((ListViewItem) o).title);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(title);
  }
}
