package com.draritia.garrinix

import androidx.fragment.app.Fragment

/**
 * Base of the app's plain (non-preference) fragments.
 */
open class BaseFragment : Fragment() {

    companion object {
        @JvmStatic
        fun logTag(): String = BaseFragment::class.java.simpleName
    }
}
