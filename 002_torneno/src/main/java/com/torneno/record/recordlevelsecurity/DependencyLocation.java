package com.torneno.record.recordlevelsecurity;

/**
 * * interface that corresponds to where in the short form row-level security; it could be any of the following locations , RHS, LHS, etc
 */
public interface DependencyLocation {

    /**
     * Each location reports which kind of dependency sits at it.
     */
    DependencyType getDependencyType();
}
