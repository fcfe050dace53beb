package com.torneno.types.ads;

/** A property read by looking a value up through a reference held in another attribute. */
public interface Lookup extends Property {
}
