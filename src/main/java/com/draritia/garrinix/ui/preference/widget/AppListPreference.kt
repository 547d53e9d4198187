/*
 * Fills a list preference with the launcher activities of installed apps, building the choices off
 * the main thread. reloadAppList disables the preference, runs buildEntries on an io thread, and
 * re-enables the preference on the main thread once the build is done. buildEntries always puts a
 * "not used" choice with an empty value first. It then adds one entry for each launcher activity
 * whose package does not start with this app's own package name. Each added key is recorded in
 * resolveInfoMap, which buildEntries then uses to turn the stored value into a label.
 */
package com.draritia.garrinix.ui.preference.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.util.AttributeSet
import androidx.preference.ListPreference
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Collections

class AppListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {

    /**
     * The cast needs an Activity context; any other context makes construction throw
     * ClassCastException.
     */
    private val activity: Activity = context as Activity
    private val packageManager: PackageManager = activity.packageManager
    private var resolveInfoMap: HashMap<String, ResolveInfo>

    init {
        // This map must exist before reloadAppList runs, because the background build writes into
        // it.
        resolveInfoMap = HashMap()
        reloadAppList()
    }

    companion object {
        /**
         * Titles and values are filled in step, so index i of entries always matches index i of
         * entryValues. Returns the label of the stored value, or the "not used" label.
         */
        private fun buildEntries(preference: AppListPreference): String {
            val titles = ArrayList<CharSequence>()
            val values = ArrayList<CharSequence>()
            var selected: String = preference.context.resources.getString(R.string.use_not)
            titles.add(selected)
            // The empty value is paired with the "not used" title at index 0.
            values.add("")

            // The result is null only when the package query threw; then setEntries and
            // setEntryValues are never called.
            val resolveInfos = getLauncherActivities(preference.packageManager) ?: return selected

            val ownPackageName = preference.activity.packageName
            val ownResolveInfos = ArrayList<ResolveInfo>()
            for (resolveInfo in resolveInfos) {
                // Entries without activityInfo are skipped, because both the label and the key
                // come from it.
                if (resolveInfo.activityInfo == null) {
                    continue
                }
                val packageName = resolveInfo.activityInfo.packageName

                // determine the package name starts with certain string
                if (packageName.startsWith(ownPackageName)) {
                    ownResolveInfos.add(resolveInfo)
                    continue
                }

                titles.add(resolveInfo.activityInfo.loadLabel(preference.packageManager))
                // For example, package com.example.app with activity com.example.app.MainActivity
                // gives the key "com.example.app:com.example.app.MainActivity".
                val key = "${resolveInfo.activityInfo.packageName}:${resolveInfo.activityInfo.name}"
                values.add(key)
                preference.resolveInfoMap.put(key, resolveInfo)
            }

            for (resolveInfo in ownResolveInfos) {
                resolveInfos.remove(resolveInfo)
            }

            // The label changes only when the stored key is in resolveInfoMap. Every key put there
            // contains a colon, so an empty stored value keeps the "not used" label.
            val key = preference.value
            if (key != null && preference.resolveInfoMap.get(key) != null) {
                val resolveInfo = preference.resolveInfoMap.get(key)!!
                selected = resolveInfo.loadLabel(preference.packageManager).toString()
            }

            preference.entries = titles.toTypedArray()
            preference.entryValues = values.toTypedArray()
            return selected
        }

        @JvmStatic
        fun getLauncherActivities(packageManager: PackageManager): MutableList<ResolveInfo>? {
            return try {
                val mainIntent = Intent(Intent.ACTION_MAIN)
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                val resolveInfos = packageManager.queryIntentActivities(mainIntent, PackageManager.GET_RESOLVED_FILTER)
                Collections.sort(resolveInfos, ResolveInfo.DisplayNameComparator(packageManager))
                resolveInfos
            } catch (e: Exception) {
                Logger2.error(e)
                null
            }
        }
    }

    fun reloadAppList() {
        // Disabling runs before the build starts, and enabling runs only when the build completes.
        // The label returned by buildEntries is not used here.
        isEnabled = false

        // buildEntries runs on an io scheduler; only the re-enable step is moved to the main
        // thread.
        Single.fromCallable {
            buildEntries(this@AppListPreference)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    isEnabled = true
                }
    }
}
