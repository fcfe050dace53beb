package com.torneno.suiteapi.common;

/** Marks a value whose copies must copy everything it holds, not share it. */
public interface DeepCloneable {
}
