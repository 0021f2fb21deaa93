// Stand-in for the maker's utility library: lets a block work on this object under a short name.
package com.me.devicemanagement.framework.utility.function;

import java.util.function.Consumer;

public interface Asable<T> {

    /**
     * Hands this object to the consumer.
     */
    @SuppressWarnings("unchecked")
    default void as(Consumer<? super T> consumer) {
        consumer.accept((T) this);
    }
}
