// Stand-in for the maker's utility library: a map whose keys are compared by a derived primary key.
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Key K is matched through its primary key PK, so two distinct key objects with the same primary
 * key are the same entry. The backing map (from the factory) holds primary key to (key, value) and
 * decides the order; a put of a present primary key replaces the entry in place.
 */
public class AutoKey2PK2V1Map<K, PK, V> extends AbstractMap<K, V> {

    private final Map<PK, Map.Entry<K, V>> backing;
    private final Function<? super K, ? extends PK> primaryKeyOf;

    public AutoKey2PK2V1Map(Supplier<? extends Map<PK, Map.Entry<K, V>>> backingFactory, Function<? super K, ? extends PK> primaryKeyOf) {
        this.backing = backingFactory.get();
        this.primaryKeyOf = primaryKeyOf;
    }

    @SuppressWarnings("unchecked")
    private PK primaryKey(Object key) {
        return primaryKeyOf.apply((K) key);
    }

    @Override
    public V put(K key, V value) {
        Map.Entry<K, V> old = backing.put(primaryKey(key), new SimpleEntry<>(key, value));
        return old == null ? null : old.getValue();
    }

    @Override
    public V get(Object key) {
        Map.Entry<K, V> entry = backing.get(primaryKey(key));
        return entry == null ? null : entry.getValue();
    }

    @Override
    public boolean containsKey(Object key) {
        return backing.containsKey(primaryKey(key));
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return backing.values().iterator();
            }

            @Override
            public int size() {
                return backing.size();
            }
        };
    }
}
