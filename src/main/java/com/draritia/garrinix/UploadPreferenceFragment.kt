/*
 * A settings screen that fills itself from the preference_upload XML and takes its title from
 * settings_upload.
 */
package com.draritia.garrinix

import android.os.Bundle

/**
 * The upload settings (garrinix://preferences/upload).
 */
class UploadPreferenceFragment : BaseSettingsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The base setup runs first, then the XML adds the upload preferences under rootKey.
        super.onCreatePreferences(savedInstanceState, rootKey)
        setPreferencesFromResource(R.xml.preference_upload, rootKey)
    }

    override val titleResId: Int
        get() = R.string.settings_upload
}
