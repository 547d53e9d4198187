/*
 * Acts both as the home screen's drawer and as the handler for its navigation menu. Each of the
 * four known items logs a "view_item" analytics event with category "Home" and its own item name,
 * then opens its screen and returns true. Any other id returns false, so the menu treats it as
 * unhandled.
 */
package com.draritia.garrinix.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.Analytics
import com.draritia.garrinix.EventParamsBuilder
import com.draritia.garrinix.InviteManager
import com.draritia.garrinix.R

class HomeDrawerLayout(context: Context, attrs: AttributeSet?) : DrawerLayout(context, attrs), NavigationView.OnNavigationItemSelectedListener {

    private val viewCache = mutableMapOf<Int, View?>()
    /**
     * The cast requires the layout to be inflated by a HomeActivity; any other host throws while
     * constructing it.
     */
    private val activity: HomeActivity = context as HomeActivity

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.menuVideoOnMap -> {
                Analytics.logEvent("view_item", EventParamsBuilder().put(FirebaseAnalytics.Param.ITEM_CATEGORY, "Home").put(FirebaseAnalytics.Param.ITEM_NAME, "VideoOnMap").build())
                ActivityHelper.openVideoGroupOnMap(activity, null)
                return true
            }
            R.id.menuInvite -> {
                Analytics.logEvent("view_item", EventParamsBuilder().put(FirebaseAnalytics.Param.ITEM_CATEGORY, "Home").put(FirebaseAnalytics.Param.ITEM_NAME, "Invite").build())
                InviteManager.getInstance().invite(activity)
                return true
            }
            R.id.menuSettings -> {
                Analytics.logEvent("view_item", EventParamsBuilder().put(FirebaseAnalytics.Param.ITEM_CATEGORY, "Home").put(FirebaseAnalytics.Param.ITEM_NAME, "Settings").build())
                ActivityHelper.openWebPage(activity)
                return true
            }
            R.id.menuNotice -> {
                Analytics.logEvent("view_item", EventParamsBuilder().put(FirebaseAnalytics.Param.ITEM_CATEGORY, "Home").put(FirebaseAnalytics.Param.ITEM_NAME, "Notice").build())
                // setPackage limits this implicit intent to activities in this app, so the custom
                // scheme cannot resolve to another package.
                Intent(Intent.ACTION_VIEW, Uri.parse("garrinix://preferences/notice")).apply { setPackage(context.packageName) }.let(context::startActivity)
                return true
            }
            else -> return false
        }
    }

}
