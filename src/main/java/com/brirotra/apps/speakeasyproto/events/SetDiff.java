/*
 * Holds two string sets, added and removed, storing the given sets themselves without copying
 * them.
 */
package com.brirotra.apps.speakeasyproto.events;

import java.util.Set;

public class SetDiff {
    public final Set<String> added;
    public final Set<String> removed;

    // Construct a set diff
    public SetDiff(Set<String> added, Set<String> removed) {
        this.added = added;
        this.removed = removed;
    }
}
