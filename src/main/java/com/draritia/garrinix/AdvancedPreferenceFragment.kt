/*
 * Settings screen that runs the base setup, then inflates the advanced preference XML under
 * rootKey, and gives BaseSettingsFragment its title.
 */
package com.draritia.garrinix

import android.os.Bundle

/**
 * The advanced settings (garrinix://preferences/advanced).
 */
class AdvancedPreferenceFragment : BaseSettingsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        setPreferencesFromResource(R.xml.preference_advanced, rootKey)
    }

    override val titleResId: Int
        get() = R.string.settings_advanced
}
