/*
 * Declares an interface that extends Marker3 and adds no members of its own.
 */
package com.draritia.garrinix

interface EventMarker : Marker3
