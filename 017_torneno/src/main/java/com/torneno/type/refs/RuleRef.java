package com.torneno.type.refs;

/** A reference to an expression rule. */
public interface RuleRef extends Ref<Long, String> {
}
