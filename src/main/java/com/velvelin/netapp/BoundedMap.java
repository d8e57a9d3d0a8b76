/*
 * A LinkedHashMap that removes its eldest entry after each insert that takes its size past
 * archiver.MAX_ENTRIES; with accessOrder set, the eldest entry is the least recently accessed one.
 */
package com.velvelin.netapp;

import java.util.LinkedHashMap;
import java.util.Map;

class BoundedMap extends LinkedHashMap {

    final archiver owner;

    BoundedMap(archiver owner, int capacity, float loadFactor, boolean accessOrder) {
        super(capacity, loadFactor, accessOrder);
        this.owner = owner;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
        return size() > archiver.MAX_ENTRIES;
    }
}
