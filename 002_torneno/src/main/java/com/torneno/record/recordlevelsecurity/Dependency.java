package com.torneno.record.recordlevelsecurity;

/** class that represents some kind of RlsDependency Ix */
public interface Dependency {
    /** returns uuid of the dependency, for example, a group uuid or the id rowIx etc */
    String getUuid();

    /** returns the location of the dependency */
    DependencyLocation getLocation();

    /** return the dependency type */
    DependencyType getDependencyType();
}
