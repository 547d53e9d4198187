/*
 * Declares an interface with no methods or constants.
 */
package com.draritia.garrinix;

@SuppressWarnings("unused")
public interface EmptyMarker {
}
