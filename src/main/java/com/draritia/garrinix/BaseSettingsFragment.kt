/*
 * Base for preference screens. It keeps the hosting AppCompatActivity and paints the list with the
 * preference window background. On each start it sets the action bar title from titleResId, and it
 * can show a notice dialog that is dismissed on stop. onCreatePreferences must run before
 * hostActivity() is read, or the lateinit access throws.
 */
package com.draritia.garrinix

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import java.util.LinkedHashMap

abstract class BaseSettingsFragment : PreferenceFragmentCompat() {
    private lateinit var hostActivity: AppCompatActivity

    /**
     * Null until showUploadDialog first runs; onStop hands whatever is stored here to
     * ActivityHelper.dismissDialog.
     */
    var dialog: AlertDialog? = null

    /**
     * Insertion-ordered map from int keys to views, emptied through clearViewCache after the view
     * hierarchy is destroyed.
     */
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        hostActivity = getActivity() as AppCompatActivity
    }

    fun hostActivity(): AppCompatActivity = hostActivity

    fun setPreferenceSummary(preference: Preference?, summary: CharSequence?) {
        // A null preference is a no-op rather than an error.
        if (preference == null) {
            return
        }
        preference.setSummary(summary)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val activity = getActivity()!!
        view.setBackgroundColor(ContextCompat.getColor(activity, R.color.window_background_preference))
        return view
    }

    override fun onStart() {
        super.onStart()
        val actionBar = getSupportActionBar()
        // Throws if the host activity has no support action bar.
        actionBar!!.setTitle(titleResId)
    }

    abstract val titleResId: Int

    override fun onStop() {
        // The dialog is closed before the superclass call each time the fragment stops.
        ActivityHelper.dismissDialog(dialog)
        super.onStop()
    }

    fun showUploadDialog() {
        // Not cancelable, so only the two buttons close it; the negative button starts an intent
        // from AutoIntent.createUrlIntent.
        dialog = AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.dialog_caution_title))
            .setCancelable(false)
            .setIcon(ActivityHelper.TintedDrawables.getDefaultTinted(R.drawable.ic_info_24))
            .setMessage(getString(R.string.dialog_auto_upload))
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.cancel()
            }
            .setNegativeButton("Youtube.com") { _, _ ->
                openYoutubeSite()
            }
            .create()
        dialog!!.show()
    }

    private fun openYoutubeSite() {
        val intent = AutoIntent.createUrlIntent("http://youtube.com")
        startActivity(intent)
    }

    fun getSupportActionBar(): ActionBar? {
        return (getActivity() as AppCompatActivity).supportActionBar
    }

    /**
     * Subclasses may override this to clear more; onDestroyView calls it after the superclass has
     * torn down the view.
     */
    open fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        val TAG: String = BaseSettingsFragment::class.java.simpleName
    }

}
