package com.torneno.type.cdt;

/** The configuration with which an interface is (re)evaluated. */
public interface UiConfigLike {
}
