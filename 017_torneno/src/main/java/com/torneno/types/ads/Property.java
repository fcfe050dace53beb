package com.torneno.types.ads;

/**
 * What a data service query reads for a row: an attribute, a related property or a function of
 * them.
 */
public interface Property {
}
