/*
 * Collects pairs of a view model class and its initializer, then builds a
 * ViewModelProvider.Factory from every pair added before createFactory is called.
 */
package com.draritia.garrinix

import androidx.lifecycle.ViewModelProvider
import java.util.ArrayList

class ViewModelFactoryBuilder {
    val factories = ArrayList<InitializerEntry<*>>()

    fun <T : ViewModelBase> addInitializer(clazz: KClassRef<T>,
                                           initializer: (ViewModelCreationArgs) -> T) {
        factories.add(InitializerEntry(clazz.kclass, initializer))
    }

    fun createFactory(): ViewModelProvider.Factory {
        return ViewModelFactory(*factories.toTypedArray())
    }
}
