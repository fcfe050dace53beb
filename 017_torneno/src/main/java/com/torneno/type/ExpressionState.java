package com.torneno.type;

/** Marks a design object whose state is read by expressions (as a value of its datatype). */
public interface ExpressionState {
}
