// Stand-in for the maker's utility library: an insertion-ordered set.
package com.me.devicemanagement.framework.utility.collections;

import com.me.devicemanagement.framework.utility.function.ThrowableConsumer;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A LinkedHashSet: iteration follows insertion order and a duplicate add is ignored.
 */
public class StrictSet<E> extends LinkedHashSet<E> {

    public StrictSet() {
        super();
    }

    public StrictSet(Collection<? extends E> items) {
        super(items);
    }

    @SafeVarargs
    public static <T> StrictSet<T> asSet(T... items) {
        return new StrictSet<>(Arrays.asList(items));
    }

    /**
     * Like forEach, but the action may throw a checked exception, which stops the loop.
     */
    public <X extends Exception> void forEachX(ThrowableConsumer<? super E, X> action) throws X {
        for (E item : this) {
            action.accept(item);
        }
    }
}
