/*
 * Holds two values of independent types in final fields set once.
 */
package com.gartabex.util;

public class Pair<K, V> {

    public final K first;

    public final V second;

    public Pair(K first, V second) {
        this.first = first;
        this.second = second;
    }
}
