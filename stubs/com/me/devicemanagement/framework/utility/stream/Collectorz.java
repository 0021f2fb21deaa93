// Stand-in for the maker's utility library: extra stream collectors.
package com.me.devicemanagement.framework.utility.stream;

import com.me.devicemanagement.framework.utility.collections.StrictSet;

import java.util.stream.Collector;
import java.util.stream.Collectors;

public final class Collectorz {

    private Collectorz() {
    }

    public static <T> Collector<T, ?, StrictSet<T>> toStrictSet() {
        return Collectors.toCollection(StrictSet::new);
    }
}
