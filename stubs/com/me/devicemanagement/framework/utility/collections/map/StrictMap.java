// Stand-in for the maker's utility library: an insertion-ordered map with put listeners.
package com.me.devicemanagement.framework.utility.collections.map;

import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.framework.utility.function.Asable;
import com.me.devicemanagement.framework.utility.function.ThrowableBiConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A LinkedHashMap: put overwrites an existing key in place, null values are allowed and get of a
 * missing key gives null. Every put hands the value to the onPut listeners.
 */
public class StrictMap<K, V> extends LinkedHashMap<K, V> implements Asable<StrictMap<K, V>> {

    private final List<Consumer<? super V>> putListeners = new ArrayList<>();

    public void onPut(Consumer<? super V> listener) {
        putListeners.add(listener);
    }

    @Override
    public V put(K key, V value) {
        V old = super.put(key, value);
        for (Consumer<? super V> listener : putListeners) {
            listener.accept(value);
        }
        return old;
    }

    /**
     * A copy of the keys in insertion order.
     */
    public StrictSet<K> keys() {
        return new StrictSet<>(keySet());
    }

    /**
     * Like forEach, but the action may throw a checked exception, which stops the loop.
     */
    public <X extends Exception> void forEachx(ThrowableBiConsumer<? super K, ? super V, X> action) throws X {
        for (Map.Entry<K, V> entry : entrySet()) {
            action.accept(entry.getKey(), entry.getValue());
        }
    }
}
