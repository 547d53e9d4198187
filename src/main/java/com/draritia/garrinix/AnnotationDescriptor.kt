/*
 * Describes an annotation through its arguments by name, type, source and derived qualified name.
 */
package com.draritia.garrinix

interface AnnotationDescriptor {
    val fqName: FqName?
        get() {
            val classDescriptor = getAnnotationClass(this)
                    ?.let { if (it.isError) null else it }
            return classDescriptor?.fqNameSafe
        }

    val allValueArguments: Map<Name, ConstantValue<*>>

    val type: DataType

    val source: SourceElement
}
