/*
 * Annotated property accessor element holding a reference to its corresponding property.
 */
package com.draritia.garrinix

class PropertyAnnotatedDescriptor(
    annotations: AnnotationSet,
    val correspondingProperty: PropertyElement
) : AnnotatedBase(annotations), PropertyAccessorElement
