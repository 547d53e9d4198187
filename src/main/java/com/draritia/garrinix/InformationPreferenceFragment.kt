/*
 * A settings screen that inflates the information preference XML and wires its entries to
 * analytics, links and a hidden debug toggle. onCreatePreferences must inflate the XML before
 * setupPreferences runs, because every findPreference lookup there depends on it. setupPreferences
 * logs a view event and shows the app version as the action bar subtitle. It then removes the pro
 * category or links the pro entry, depending on pro access. The homepage entry counts taps and
 * flips debug mode, and the QnA entry opens its own dialog instead of the default one.
 */
package com.draritia.garrinix

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceGroup

class InformationPreferenceFragment : BaseSettingsFragment() {
    @JvmField
    var viewCache2: MutableMap<Int, View?> = mutableMapOf()
    var tapCount = 0
    fun setupPreferences() {
        Analytics.logEvent("view_item_list",
            EventParamsBuilder()
                .put("item_category", "Settings")
                .put("item_id", "InformationPreferenceFragment")
                .build()
        )
        val activity = hostActivity()
        // Any failure here, such as a null action bar or a failed package lookup, is logged and
        // setup goes on.
        try {
            val actionBar = getSupportActionBar()
            actionBar!!.setSubtitle(
                "Version: " + activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
            )
        } catch (e: Exception) {
            Logger2.error(e)
        }
        var preference: Preference?
        if (PrefKeys.PermissionChecker.canUsePro(activity)) {
            preference = findPreference("PRF_GET_PRO_CATEGORY")
            val preferenceGroup: PreferenceGroup = preferenceScreen
            preference = findPreference("PRF_GET_PRO_CATEGORY")
            // Removing the category from the root screen hides the whole pro section when pro
            // access is already granted.
            preferenceGroup.removePreference(preference!!)
        } else {
            preference = findPreference(getString(R.string.PRF_GET_PRO))
            preference!!.setOnPreferenceClickListener { preference ->
                ActivityHelper.openUrl(activity, "Information")
                true
            }
        }

        setPreferenceSummary(findPreference("PRF_QNA"), getString(R.string.faq) + ", " + getString(R.string.e_mail))

        preference = findPreference(getString(R.string.PRF_HOMEPAGE))
        // tapCount is a fragment field, so a new fragment instance starts again at zero. Every tap
        // after the tenth toggles debug mode, so the 11th tap turns it on and the 12th turns it
        // back off.
        preference!!.setOnPreferenceClickListener { preference ->
            tapCount++
            if (tapCount > 10) App.getInstance()
                .setDebugMode(!App.isDebug())
            startActivity(AutoIntent.createUrlIntent("https://homepage.example/"))
            true
        }

        preference = findPreference(getString(R.string.PRF_VERSIONS))
        preference!!.setOnPreferenceClickListener { preference ->
            startActivity(AutoIntent.createUrlIntent("https://homepage.example/release"))
            true
        }

        preference = findPreference(getString(R.string.PRF_GO_RATING))
        preference!!.setOnPreferenceClickListener { preference ->
            ActivityHelper.openIntentOrBrowser(activity)
            true
        }
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference.key == getString(R.string.PRF_QNA)) {
            val dialogFragment: QnaPreferenceDialog = QnaPreferenceDialog.newInstance(preference.key)
            // The target link lets the dialog reach this fragment as its caller.
            dialogFragment.setTargetFragment(this, 0)
            dialogFragment.show(parentFragmentManager, null)
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        super.onCreatePreferences(bundle, rootKey)
        setPreferencesFromResource(R.xml.preference_information, rootKey)
        setupPreferences()
    }

    override val titleResId: Int
        get() = R.string.information

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is cleared after the view is torn down, so no stale views stay in the map.
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache2.clear()
    }
}
