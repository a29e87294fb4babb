/*
 * Holds two values fixed at construction; only the second, v, has a getter.
 */
package com.dalrabex.engine.util;

/**
 * Two values kept together.
 */
public class Pair<K, V> {
    private final K k;
    private final V v;

    public Pair(K k, V v) {
        this.k = k;
        this.v = v;
    }

    public V getV() {
        return v;
    }
}
