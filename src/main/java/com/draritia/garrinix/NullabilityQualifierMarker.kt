/*
 * Declares a marker interface that extends BaseMarker and adds no members of its own.
 */
package com.draritia.garrinix

interface NullabilityQualifierMarker : BaseMarker
