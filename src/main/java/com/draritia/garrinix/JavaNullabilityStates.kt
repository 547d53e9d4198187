/*
 * Maps qualified names to states: getStateFor sends each name through a function built by
 * createMemoizedFunction, which resolves it against the map with
 * AnnotationResolver.findValueForFqName.
 */
package com.draritia.garrinix

class JavaNullabilityStates<out T>(states: Map<FqName, T>) :
    NullabilityAnnotationProvider<T> {
    val states = states
    private val storageManager = StorageManager("Java nullability annotation states");
    private val statesCache = storageManager.createMemoizedFunction {
        AnnotationResolver.findValueForFqName(
            it,
            states
        )
    };

    override fun getStateFor(fqName: FqName): T? {
        return statesCache.invoke(fqName)
    }
}
