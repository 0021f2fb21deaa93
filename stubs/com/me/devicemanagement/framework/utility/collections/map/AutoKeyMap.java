// Stand-in for the maker's utility library: a StrictMap whose key is taken from the value.
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.function.Function;

/**
 * Putting a value whose key is already present replaces the entry in place.
 */
public class AutoKeyMap<K, V> extends StrictMap<K, V> {

    private final Function<? super V, ? extends K> keyOf;

    public AutoKeyMap(Function<? super V, ? extends K> keyOf) {
        this.keyOf = keyOf;
    }

    public V put(V value) {
        return put(keyOf.apply(value), value);
    }
}
