package com.torneno.core.expr;

/** Something that expression text can call by name: a function or a special function. */
public interface Evaluable {
}
