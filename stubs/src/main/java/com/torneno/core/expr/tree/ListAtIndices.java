// Stand-in for the host's expression language: the node of a {...} list.
package com.torneno.core.expr.tree;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * A list {@code {a, b, ...}}. Items of one scalar type make a list of that type; otherwise (or when
 * empty) a list of variants.
 */
public class ListAtIndices extends Tree {
  private final Tree[] body;
  private final String[] keywords;

  public ListAtIndices(TokenText source, Tree[] body, String[] keywords) {
    super(source);
    this.body = body;
    this.keywords = keywords;
  }

  @Override
  public Tree[] getBody() {
    return body;
  }

  @Override
  public String[] getKeywords() {
    return keywords;
  }

  /** The position of the item with that keyword, or -1. */
  public int indexOf(String keyword) {
    if (keywords != null) {
      for (int i = 0; i < keywords.length; i++) {
        if (keyword.equalsIgnoreCase(keywords[i])) {
          return i;
        }
      }
    }
    return -1;
  }

  @Override
  public boolean isLiteral() {
    return Arrays.stream(body).allMatch(Tree::isLiteral);
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Value[] items = new Value[body.length];
    for (int i = 0; i < body.length; i++) {
      items[i] = body[i].eval(evalPath.addPosition(i), context).dereference();
    }
    Type common = items.length == 0 ? null : items[0].getType();
    for (Value item : items) {
      if (common != null && (!common.equals(item.getType()) || common.isListType() || common.equals(Type.NULL))) {
        common = null;
      }
    }
    if (common == null) {
      return Type.LIST_OF_VARIANT.valueOf(Arrays.stream(items).map(Variant::new).toArray(Variant[]::new));
    }
    Object storage = Array.newInstance(common.getStorageClass(), items.length);
    for (int i = 0; i < items.length; i++) {
      Array.set(storage, i, items[i].getValue());
    }
    return common.listOf().valueOf(storage);
  }
}
