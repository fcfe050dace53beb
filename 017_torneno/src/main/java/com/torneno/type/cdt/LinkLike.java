package com.torneno.type.cdt;

/** A hypermedia link of an interface: its target, relation and method. */
public interface LinkLike {
}
