/*
 * Supplies a value of type T each time get is called.
 */
package com.draritia.garrinix;

public interface ValueProvider<T> {
    T get();
}
