package com.velvelin.netapp;

import java.util.LinkedHashMap;
import java.util.Map;

class ArchiverClosure extends LinkedHashMap {

    final archiver owner;

    ArchiverClosure(archiver owner, int capacity, float loadFactor, boolean accessOrder) {
        super(capacity, loadFactor, accessOrder);
        this.owner = owner;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
        return size() > archiver.MAX_ENTRIES;
    }
}
