/*
 * Declares AnnotationMarker, an interface that has no members.
 */
package com.draritia.garrinix

interface AnnotationMarker
