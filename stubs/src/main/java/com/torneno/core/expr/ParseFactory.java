// Stand-in for the host's expression language parser. It reads only: number, string, true/false/null
// literals; {...} lists; #"urn" object references; variables with a domain (rv!record, fv!value,
// context!x ...) and dotted properties; type!{ns}Name(...) constructors; and calls, positional or
// with keywords, of functions registered through FunctionSupplier/SpecialFunctionSupplier beans.
package com.torneno.core.expr;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.fn.SpecialFunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.ListAtIndices;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.TypeCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Parses expression text into a {@link Parse}. */
public final class ParseFactory {
  private ParseFactory() {
  }

  /** Parses {@code text}; null or blank text is the empty list {@code {}}. */
  public static Parse create(String text) throws ScriptException {
    return new Parse(text, new Parser(text == null ? "" : text).parseAll());
  }

  public static Parse create(Expression expression) throws ScriptException {
    return create(expression == null ? null : expression.getEvaluableExpression());
  }

  private static final class Parser {
    private final String s;
    private int pos;

    Parser(String s) {
      this.s = s;
    }

    Tree parseAll() {
      skip();
      // Stored expressions may carry the formula sign in front: "=true()" reads as "true()".
      if (pos < s.length() && s.charAt(pos) == '=') {
        pos++;
        skip();
      }
      if (pos == s.length()) {
        return new ListAtIndices(new TokenText(s), new Tree[0], null);
      }
      Tree t = expr();
      skip();
      // Any text left after one expression fails here, so an infix expression such as 1 + 2 or "a"
      // & "b" throws a ParseException in this stub; Appian's expression language evaluates such
      // operators.
      if (pos < s.length()) {
        throw error("unexpected '" + s.charAt(pos) + "'");
      }
      return t;
    }

    private ParseException error(String problem) {
      return new ParseException(s, problem, pos);
    }

    private void skip() {
      while (pos < s.length()) {
        char c = s.charAt(pos);
        if (Character.isWhitespace(c)) {
          pos++;
        } else if (s.startsWith("/*", pos)) {
          int end = s.indexOf("*/", pos + 2);
          if (end < 0) {
            throw error("unclosed comment");
          }
          pos = end + 2;
        } else {
          return;
        }
      }
    }

    private boolean eat(char c) {
      skip();
      if (pos < s.length() && s.charAt(pos) == c) {
        pos++;
        return true;
      }
      return false;
    }

    private void expect(char c) {
      if (!eat(c)) {
        throw error("'" + c + "' expected");
      }
    }

    private int line(int at) {
      int n = 1;
      for (int i = 0; i < at && i < s.length(); i++) {
        if (s.charAt(i) == '\n') {
          n++;
        }
      }
      return n;
    }

    private TokenText text(int start) {
      return new TokenText(s.substring(start, pos), line(start));
    }

    private Tree expr() {
      skip();
      if (pos >= s.length()) {
        throw error("expression expected");
      }
      int start = pos;
      char c = s.charAt(pos);
      if (c == '"') {
        String v = string();
        return new Literal(text(start), v);
      }
      if (c == '#' && s.startsWith("#\"", pos)) {
        pos++;
        return new LiteralObjectReference(string());
      }
      if (Character.isDigit(c) || (c == '-' || c == '.') && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1))) {
        return number();
      }
      if (c == '{') {
        pos++;
        List<Tree> items = new ArrayList<>();
        if (!eat('}')) {
          do {
            items.add(expr());
          } while (eat(','));
          expect('}');
        }
        return new ListAtIndices(text(start), items.toArray(new Tree[0]), null);
      }
      if (Character.isLetter(c) || c == '_') {
        return name(start);
      }
      // An opening parenthesis used for grouping, as in (1), reaches this throw in this stub;
      // Appian's expression language accepts parentheses for grouping.
      throw error("unexpected '" + c + "'");
    }

    private String string() {
      pos++;
      StringBuilder sb = new StringBuilder();
      while (true) {
        if (pos >= s.length()) {
          throw error("unclosed string");
        }
        char c = s.charAt(pos++);
        if (c == '"') {
          if (pos < s.length() && s.charAt(pos) == '"') {
            sb.append('"');
            pos++;
          } else {
            return sb.toString();
          }
        } else {
          sb.append(c);
        }
      }
    }

    private Tree number() {
      int start = pos;
      if (s.charAt(pos) == '-') {
        pos++;
      }
      boolean decimal = false;
      while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.' && !decimal)) {
        decimal |= s.charAt(pos) == '.';
        pos++;
      }
      String n = s.substring(start, pos);
      try {
        return new Literal(text(start), decimal ? (Object) Double.valueOf(n) : (Object) Integer.valueOf(n));
      } catch (NumberFormatException e) {
        throw error("number out of range: " + n);
      }
    }

    private String ident() {
      skip();
      int start = pos;
      while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
        pos++;
      }
      if (start == pos) {
        throw error("name expected");
      }
      return s.substring(start, pos);
    }

    private Tree name(int start) {
      String first = ident();
      String domain = null;
      String name = first;
      if (pos < s.length() && s.charAt(pos) == '!') {
        pos++;
        domain = first;
        if ("type".equalsIgnoreCase(domain) && pos < s.length() && s.charAt(pos) == '{') {
          int close = s.indexOf('}', pos);
          if (close < 0) {
            throw error("'}' expected");
          }
          String ns = s.substring(pos, close + 1);
          pos = close + 1;
          name = ns + ident();
        } else {
          name = ident();
        }
      }
      Id id = domain == null ? new Id(Domain.DEFAULT, name) : new Id(Domain.forPrefix(domain), name);
      if (eat('(')) {
        return call(start, id);
      }
      if (domain == null && ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name) || "null".equalsIgnoreCase(name))) {
        Object v = "null".equalsIgnoreCase(name) ? null : Boolean.valueOf("true".equalsIgnoreCase(name));
        return new Literal(text(start), v);
      }
      List<Id> chain = new ArrayList<>();
      chain.add(id);
      while (eat('.')) {
        chain.add(new Id(ident(), true));
      }
      return new Variable(text(start), new IdChain(chain.toArray(new Id[0])));
    }

    private Tree call(int start, Id id) {
      List<Tree> body = new ArrayList<>();
      List<String> keywords = new ArrayList<>();
      boolean anyKeyword = false;
      if (!eat(')')) {
        do {
          skip();
          int save = pos;
          String keyword = null;
          if (pos < s.length() && Character.isLetter(s.charAt(pos))) {
            String word = ident();
            if (eat(':')) {
              keyword = word;
              anyKeyword = true;
            } else {
              pos = save;
            }
          }
          keywords.add(keyword);
          body.add(expr());
        } while (eat(','));
        expect(')');
      }
      TokenText source = text(start);
      Tree[] trees = body.toArray(new Tree[0]);
      String[] kws = anyKeyword ? keywords.toArray(new String[0]) : null;
      if (id.isDomain(Domain.forPrefix("type"))) {
        return new TypeCall(source, id.getName(), trees, kws);
      }
      Args args = Args.newInstance(id.getName(), trees, kws);
      Optional<SpecialFactory> special = SpecialFunctionSupplier.lookup(id);
      if (!special.isPresent() && id.getDomain().isDefault()) {
        special = SpecialFunctionSupplier.lookup(new Id(Domain.SYS, id.getName()));
      }
      if (special.isPresent()) {
        return special.get().newInstance(source, id, args);
      }
      return new FunctionCall(source, id, args);
    }
  }

  /** The function registered under {@code id}; a name without domain is looked up as fn! and sys! too. */
  static Optional<Function> lookupFunction(Id id) {
    Optional<Function> f = FunctionSupplier.lookup(id);
    if (!f.isPresent() && id.getDomain().isDefault()) {
      f = FunctionSupplier.lookup(new Id(Domain.FN, id.getName()));
      if (!f.isPresent()) {
        f = FunctionSupplier.lookup(new Id(Domain.SYS, id.getName()));
      }
    }
    return f;
  }

  /** A number, text, boolean or null literal. */
  static final class Literal extends Tree {
    private final Object value;

    Literal(TokenText source, Object value) {
      super(source);
      this.value = value;
    }

    @Override
    public boolean isLiteral() {
      return true;
    }

    /** No body: only the empty expression, the list {@code {}}, has an empty one. */
    @Override
    public Tree[] getBody() {
      return null;
    }

    @Override
    public void discover(DiscoveryBindings bindings) {
    }

    @Override
    public Value eval(EvalPath evalPath, AppianScriptContext context) {
      if (value == null) {
        return Type.NULL.nullValue();
      }
      if (value instanceof Boolean) {
        return (Boolean) value ? Value.TRUE : Value.FALSE;
      }
      if (value instanceof Integer) {
        return Type.INTEGER.valueOf((Integer) value);
      }
      if (value instanceof Double) {
        return Type.DOUBLE.valueOf((Double) value);
      }
      return Type.STRING.valueOf((String) value);
    }
  }

  /** A variable read from the bindings, with any dotted properties after it. */
  static final class Variable extends Tree {
    private final IdChain chain;

    Variable(TokenText source, IdChain chain) {
      super(source);
      this.chain = chain;
    }

    @Override
    public Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
      Id[] ids = chain.getChain();
      Value value = context.getAttributeOrNull(ids[0]);
      if (value == null) {
        throw new ScriptException("Invalid variable(s) found: " + ids[0].getOriginalKey());
      }
      for (int i = 1; i < ids.length; i++) {
        Object v = value.dereference().getValue();
        if (v instanceof FieldAddressable) {
          value = ((FieldAddressable) v).getValue(ids[i].getName());
        } else if (v instanceof ImmutableDictionary) {
          value = ((ImmutableDictionary) v).getValue(ids[i].getName());
        } else {
          throw new ScriptException("Invalid index: cannot index property '" + ids[i].getName() + "' of "
              + chain.getVariableExpression());
        }
      }
      return value;
    }

    @Override
    public void discover(DiscoveryBindings bindings) {
      Id id = chain.getChain()[0];
      if (id.getDomain().isDefault() && bindings.getDefaultDomain() != null) {
        id = new Id(bindings.getDefaultDomain(), id.getName());
      }
      if (id.isDomain(Domain.FN) || id.isDomain(Domain.SYS) || id.isDomain(Domain.RULE)) {
        bindings.reference(id);
      } else if (id.isDomain(Domain.CONS)) {
        bindings.invalid(id);
      } else {
        // A record field is one reference with its properties: rf!pp.name reports "pp.name".
        bindings.variable(id.isDomain(Domain.RECORD_FIELD) ? new Id(id.getDomain(), chain.getVariableName()) : id);
      }
      if (bindings instanceof com.torneno.core.expr.bind.DiscoveryBindings) {
        ((com.torneno.core.expr.bind.DiscoveryBindings) bindings).idChain(chain);
      }
    }
  }

  /** A call of a function registered through a FunctionSupplier, found when it is evaluated. */
  static final class FunctionCall extends Tree {
    private final Id id;
    private final Args args;

    FunctionCall(TokenText source, Id id, Args args) {
      super(source);
      this.id = id;
      this.args = args;
    }

    @Override
    public Tree[] getBody() {
      return args.getBody();
    }

    @Override
    public String[] getKeywords() {
      return args.getKeywords();
    }

    @Override
    public Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
      Function fn = lookupFunction(id).orElseThrow(() -> new ScriptException(
          "Expression evaluation error: The function " + id.getOriginalKey() + " could not be found"));
      Tree[] body = args.getBody();
      Value[] values = new Value[body.length];
      for (int i = 0; i < body.length; i++) {
        values[i] = body[i].eval(evalPath.addPosition(i), context);
      }
      if (args.getKeywords() != null) {
        values = byKeyword(fn.getKeywords(), args.getKeywords(), values);
      }
      try {
        return fn.eval(evalPath, values, context);
      } catch (ExpressionRuntimeException e) {
        throw e.inSpan(this).inFunction(id);
      }
    }

    /** Puts keyword arguments at the positions of the function's keywords; unset ones stay null values. */
    private Value[] byKeyword(String[] declared, String[] given, Value[] values) throws ScriptException {
      if (declared == null) {
        throw new ScriptException("The function " + id.getOriginalKey() + " does not take keyword arguments");
      }
      Value[] result = new Value[declared.length];
      int last = 0;
      for (int i = 0; i < given.length; i++) {
        int at = i;
        if (given[i] != null) {
          at = -1;
          for (int k = 0; k < declared.length; k++) {
            if (declared[k].equalsIgnoreCase(given[i])) {
              at = k;
            }
          }
          if (at < 0) {
            throw new ScriptException("The function " + id.getOriginalKey() + " has no parameter " + given[i]);
          }
        }
        if (at >= result.length || result[at] != null) {
          throw new ScriptException("Invalid arguments for " + id.getOriginalKey() + ": " + getSource());
        }
        result[at] = values[i];
        last = Math.max(last, at + 1);
      }
      Value[] used = new Value[last];
      for (int i = 0; i < last; i++) {
        used[i] = result[i] == null ? Type.NULL.nullValue() : result[i];
      }
      return used;
    }

    @Override
    public void discover(DiscoveryBindings bindings) throws ScriptException {
      Optional<Function> fn = lookupFunction(id);
      if (fn.isPresent()) {
        bindings.evaluable(id, fn.get(), TokenText.getLine(source));
      } else {
        bindings.invalidEvaluable(id);
      }
      super.discover(bindings);
    }
  }
}
