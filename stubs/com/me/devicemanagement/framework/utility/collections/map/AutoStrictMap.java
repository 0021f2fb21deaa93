// Stand-in for the maker's utility library: a StrictMap whose key and value come from one item.
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.function.Function;

public class AutoStrictMap<I, K, V> extends StrictMap<K, V> {

    private final Function<? super I, ? extends K> keyOf;
    private final Function<? super I, ? extends V> valueOf;

    public AutoStrictMap(Function<? super I, ? extends K> keyOf, Function<? super I, ? extends V> valueOf) {
        this.keyOf = keyOf;
        this.valueOf = valueOf;
    }

    public V put(I item) {
        return put(keyOf.apply(item), valueOf.apply(item));
    }
}
