/*
 * Hosts the video list with a navigation drawer and shows the Pro name in the title. On launch it
 * either opens the drawer for a first run or may offer a Pro dialog. onCreate takes the
 * VideosFragment, then afterViews registers the license receiver and builds the drawer toggle,
 * which onPostCreate and onConfigurationChanged use afterward. Each onStart re-checks Pro access
 * and handles the launch intent.
 */
package com.draritia.garrinix.ui.home

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.navigation.NavigationView
import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.App
import de.greenrobot.event.EventBus
import com.draritia.garrinix.BaseActivity
import com.draritia.garrinix.DebugLog
import com.draritia.garrinix.GuideHelper
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.NavHeaderView
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.PrefReader
import com.draritia.garrinix.R
import com.draritia.garrinix.billing.AutoBillingResult
import com.draritia.garrinix.model.VideosManager
import com.draritia.garrinix.recorder.CamcorderRecorder
import com.draritia.garrinix.recorder.RequestEvent

@SuppressLint("Registered")
class HomeActivity : BaseActivity() {

    /**
     * getOrPut does not keep null results, so a missing view is searched for again on each call.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Kept so onStop can dismiss the last Pro dialog.
     */
    var videoListDialog: AlertDialog? = null

    /**
     * A broadcast without a "Result" extra leaves the title alone. Success sets the Pro name, and
     * any other result sets the plain name.
     */
    private var licenseReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val result: AutoBillingResult? = intent.getParcelableExtra<AutoBillingResult?>("Result")
                    ?: return
            title = when (result) {
                AutoBillingResult.Success -> getString(R.string.app_name_pro)
                else -> getString(R.string.app_name)
            }
        }
    }

    override fun onBackPressed() {
        // An open drawer absorbs Back; only a closed one lets the activity handle it.
        if ((findViewCached(R.id.drawer) as HomeDrawerLayout).isDrawerOpen(Gravity.START)) {
            (findViewCached(R.id.drawer) as HomeDrawerLayout).closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Non-null because initDrawer creates the toggle during onCreate.
        drawerToggle!!.onConfigurationChanged(newConfig)
    }

    lateinit var listFragment: VideosFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Must be assigned before afterViews, because initDrawer uses this fragment's toolbar.
        listFragment = supportFragmentManager.findFragmentById(R.id.listFragment) as VideosFragment
        afterViews()
    }

    override fun onDestroy() {
        // Pairs with registerReceiver in afterViews.
        licenseReceiver?.let(this::unregisterReceiver)
        if (App.isDebug()) Logger2.info("HomeActivity", "onDestroy()")
        super.onDestroy()
    }

    override fun onPause() {
        GuideHelper.getInstance().dismiss()
        super.onPause()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle!!.syncState()
    }

    override fun onStart() {
        super.onStart()

        // This only upgrades the title; going back to the plain name happens only in the license
        // receiver.
        if (PrefKeys.PermissionChecker.canUsePro(this)) {
            val proTitle = getString(R.string.app_name_pro)
            if (title == null || proTitle != title.toString()) {
                title = proTitle
            }
        }

        // Runs on every start, so a running recording is asked to stop each time the screen comes
        // back.
        handleLaunchIntent()
    }

    override fun onStop() {
        ActivityHelper.dismissDialog(videoListDialog)
        super.onStop()
    }

    private fun afterViews() {
        if (App.isDebug()) Logger2.info("HomeActivity", "afterViews()")
        if (App.isDebug()) DebugLog.begin("HomeActivity.afterViews()")
        // Not exported, so only this app's broadcasts arrive here; onDestroy unregisters it.
        ContextCompat.registerReceiver(this, licenseReceiver, IntentFilter("com.draritia.garrinix.action.LICENSE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        initDrawer()

        // Until the drawer has been closed once, it opens on each launch and nothing else is
        // offered. Otherwise the Pro dialog needs saved videos, no guide shown now, no Pro access
        // and the time check. With no saved SHOW_PRO_MILLIS, the default Long.MAX_VALUE minus now
        // far exceeds three days, so the first eligible launch shows it.
        if (!PrefReader.getBoolean("KEY_DRAWER_OPENED", false)) {
            (findViewCached(R.id.drawer) as HomeDrawerLayout).openDrawer(Gravity.START)
        } else if (VideosManager.videoMap.isNotEmpty()
                && !showGuideIfNeeded(false)
                && !PrefKeys.PermissionChecker.canUsePro(this)
                && PrefKeys.getPreferences().getLong("SHOW_PRO_MILLIS", Long.MAX_VALUE) - System.currentTimeMillis() > 3 * DateUtils.DAY_IN_MILLIS) {
            // Remember when the Pro dialog was offered, then show it
            PrefKeys.getPreferences().edit().putLong("SHOW_PRO_MILLIS", System.currentTimeMillis()).apply()
            showVideoListDialog()
        }
        if (App.isDebug()) DebugLog.end("HomeActivity.afterViews()")
    }

    fun showVideoListDialog() {
        videoListDialog = ActivityHelper.createProDialog(this, "Video List")
    }

    /**
     * Returns true only when the guide is shown. When forced or due, the list still scrolls to the
     * top even if there are no videos.
     */
    fun showGuideIfNeeded(forceShow: Boolean): Boolean {
        val guideHelper = GuideHelper.getInstance()
        return if (forceShow || guideHelper.shouldShow("vjtmxmqleldh")) {
            listFragment.scrollToPosition(0)
            if (VideosManager.videoMap.isNotEmpty()) {
                runOnUiThread { showGuide(this) }
                true
            } else false
        } else false
    }

    private fun handleLaunchIntent() {
        if (CamcorderRecorder.isRecording()) {
            // Stopping goes through an EventBus request rather than a direct call to the recorder.
            EventBus.getDefault().post(RequestEvent(RequestEvent.RequestType.REQUEST_STOP))
        }

        val key = PrefKeys.directStartPref
        // Writing the key into the intent marks it. With direct start on, recording begins once
        // per launch intent, and later onStart calls with that intent skip it.
        if (PrefReader.getBoolean(key, false) && !intent.getBooleanExtra(key, false)) {
            intent.putExtra(key, true)
            ActivityHelper.startRecording(this)
        }
    }

    private fun initDrawer() {
        if (App.isDebug()) DebugLog.begin("HomeActivity.initDrawer()")
        // Uses the fragment's toolbar, so listFragment must be set before this runs.
        setSupportActionBar(listFragment.toolbar)
        drawerToggle = DrawerToggle(this, findViewCached(R.id.drawer), listFragment.toolbar)
        (findViewCached(R.id.drawer) as HomeDrawerLayout).setDrawerListener(drawerToggle)

        if (App.isDebug()) DebugLog.begin("HomeActivity.initDrawer() - HeaderView")
        val headerView = NavHeaderView(this)
        (findViewCached(R.id.menu) as NavigationView).addHeaderView(headerView)
        if (App.isDebug()) DebugLog.end("HomeActivity.initDrawer() - HeaderView")

        (findViewCached(R.id.menu) as NavigationView).setNavigationItemSelectedListener(findViewCached(R.id.drawer) as HomeDrawerLayout)
        if (App.isDebug()) DebugLog.end("HomeActivity.initDrawer()")
    }

    private fun findViewCached(@IdRes resId: Int): View? = viewCache.getOrPut(resId) { findViewById(resId) }

    companion object {

        /**
         * Adds five steps in display order, two of them anchored on the thumbnail, and shows them
         * under the same key that showGuideIfNeeded checks.
         */
        private fun showGuide(context: HomeActivity) {
            val list = ArrayList<GuideHelper.Item>()
            list.add(GuideHelper.Item(R.id.listHeader, context.getString(R.string.guide_record)))
            list.add(GuideHelper.Item(R.id.toolbar, context.getString(R.string.guide_list)))
            list.add(GuideHelper.Item(R.id.imagePlay, context.getString(R.string.guide_list_1)))
            list.add(GuideHelper.Item(R.id.imageThumbnail, context.getString(R.string.guide_menu)))
            list.add(GuideHelper.Item(R.id.imageThumbnail, context.getString(R.string.guide_archive)))
            GuideHelper.getInstance().show(context, list, "vjtmxmqleldh")
        }

    }

    /**
     * The cast fails unless the view is a HomeDrawerLayout; the two string ids are the toggle's
     * open and close descriptions.
     */
    private class DrawerToggle(activity: HomeActivity, view: View?, toolbar: Toolbar) : ActionBarDrawerToggle(activity, view as HomeDrawerLayout, toolbar, R.string.action_bar_guide_open, R.string.action_bar_guide_close) {

        override fun onDrawerClosed(drawerView: View) {
            // The flag is written only once; afterViews uses it to stop auto-opening the drawer.
            if (!PrefKeys.getPreferences().contains("KEY_DRAWER_OPENED")) {
                PrefKeys.edit2().putBoolean("KEY_DRAWER_OPENED", true).apply()
            }
            super.onDrawerClosed(drawerView)
        }
    }

}
