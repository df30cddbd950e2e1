package com.cloudbees.jenkins.ha.singleton;

import java.io.Serializable;
import java.util.UUID;

/**
 * A member of a group that elects one of its members as the singleton. It is equal only to
 * itself, also once another member has read it back from the shared state.
 */
public abstract class Identity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id = UUID.randomUUID().toString();

    @Override
    public boolean equals(Object o) {
        return o instanceof Identity && ((Identity) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
