/*
 * Declares a generic interface with type parameter T and no members.
 */
package com.draritia.garrinix;

public interface TypedMarker<T> {
}
