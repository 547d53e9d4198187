/*
 * Drawer footer showing a title, a promotion line about the user's trial status and, for non-pro
 * users on tall portrait screens, an ad banner. Init builds the views and starts the footer
 * INVISIBLE in portrait or GONE in landscape. Each time the view becomes visible a background
 * thread runs updateUserType, which redraws only when the user type has changed and posts every
 * view change to the UI thread; showing promotion text also makes the footer visible.
 */
package com.draritia.garrinix.ui.home

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.Analytics
import com.draritia.garrinix.EventParamsBuilder
import com.draritia.garrinix.FacebookAdView
import com.draritia.garrinix.InviteManager
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.R
import com.draritia.garrinix.model.UserType
import java.text.DateFormat
import java.util.Date

class DrawerFooterView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val viewCache: MutableMap<Int?, View?> = LinkedHashMap()
    private lateinit var divider: View
    lateinit var vGroupParent: ViewGroup
    private lateinit var promotionGroup: View
    lateinit var textTitle: TextView
    private lateinit var textPromotion: TextView
    private var bannerView: FacebookAdView? = null
    var activity: Activity = context as Activity
    var userType: UserType? = null
    /**
     * Declared above the init block, so it is already set when init trims it.
     */
    private var promoText: String = context.resources.getText(R.string.dialog_trial_title).toString()

    private fun onPromotionClick(view: View) {
        if (activity is HomeActivity) {
            Analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, EventParamsBuilder()
                    .put(FirebaseAnalytics.Param.ITEM_CATEGORY, "Home")
                    .put(FirebaseAnalytics.Param.ITEM_NAME, "Promotion")
                    .build())
            (activity as HomeActivity).showVideoListDialog()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) {
            // A new thread starts on each change to VISIBLE; the synchronized updateUserType keeps
            // those threads from running it at the same time.
            Thread { refreshUserTypeAsync() }.start()
        }
    }

    fun refreshUserTypeAsync() {
        updateUserType()
    }

    private fun getRemainingPromotionMillis(): Long {
        // Returns the larger of the remaining trial time, 0 if no trial started, and the invite
        // reward: 2 days of trial and a 5-day reward give 5 days.
        val promotionEnd = if (PrefKeys.PermissionChecker.isTrialStarted()) PrefKeys.PermissionChecker.getTrialRemainingMillis() else 0L
        if (InviteManager.getInstance().hasReward()) {
            val invitationReward = InviteManager.getInstance().rewardMillis()
            if (promotionEnd < invitationReward) {
                return invitationReward
            }
        }
        return promotionEnd
    }

    private fun removeBannerView() {
        if (bannerView != null) {
            vGroupParent.removeView(bannerView)
            // Cleared so repeated calls do nothing.
            bannerView = null
        }
    }

    private fun hidePromotionViews() {
        promotionGroup.visibility = View.GONE
        divider.visibility = View.GONE
    }

    private fun showPromotionText(promotionText: String) {
        visibility = View.VISIBLE
        promotionGroup.visibility = View.VISIBLE
        divider.visibility = View.VISIBLE
        // Adds the localized how-to-extend line, underlined, on a new line under the given text.
        textPromotion.text = Html.fromHtml("$promotionText<br/><u>${activity.getString(R.string.how_to_extend_this)}</u>", Html.FROM_HTML_MODE_COMPACT)
    }

    val isTallScreen: Boolean
        get() {
            val displayMetrics = resources.displayMetrics
            // Height in dp: 2400 px at density 3.0 is 800 dp, which counts as tall.
            val dpHeight = displayMetrics.heightPixels / displayMetrics.density
            return dpHeight > 640
        }

    @Synchronized
    fun updateUserType() {
        val userType = PrefKeys.PermissionChecker.getUserType(context)
        // Returns early while the type is unchanged, including a null type matching the initial
        // null.
        if (userType == this.userType) {
            return
        }
        this.userType = userType
        when (userType) {
            UserType.TRIAL -> {
                val trialRemainingMillis = getRemainingPromotionMillis()
                if (trialRemainingMillis > 0) {
                    // Shows the approximate end as a short date and time, now plus the remaining
                    // promotion time; with nothing left the promotion is hidden.
                    schedulePromotionText("~ " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(System.currentTimeMillis() + trialRemainingMillis)))
                } else {
                    schedulePromotionHide()
                }
            }
            UserType.FREE -> schedulePromotionText(activity.getString(R.string.expired))
            // DEV shows the current date and time in the same format.
            UserType.DEV -> schedulePromotionText("~ " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(System.currentTimeMillis())))
            else -> {
                // Any other type, and null, hides the promotion and removes the banner.
                schedulePromotionHide()
                scheduleBannerRemoval()
            }
        }
    }

    private fun addBannerView() {
        bannerView = FacebookAdView(context)
        // Index 0 places the banner first in the parent group, at full width.
        bannerView?.let { vGroupParent.addView(it, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
    }

    fun scheduleBannerRemoval() {
        // post runs the change on the UI thread, so these schedule methods can be called from the
        // background thread in updateUserType.
        post { removeBannerView() }
    }

    fun schedulePromotionHide() {
        post { hidePromotionViews() }
    }

    fun schedulePromotionText(promotionText: String) {
        post { showPromotionText(promotionText) }
    }

    init {
        View.inflate(context, R.layout.view_drawer_footer, this)
        vGroupParent = findViewById(R.id.vGroupParent)
        promotionGroup = findViewById(R.id.vGroupPromotion)
        divider = findViewById(R.id.line2)
        textTitle = findViewById(R.id.textTitle)
        textPromotion = findViewById(R.id.textPromotion)
        textPromotion.setOnClickListener { view -> onPromotionClick(view) }
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.visibility = INVISIBLE
            try {
                // Drops the first word of the title: "A B C" becomes "B C"; a title without a
                // space is kept whole.
                if (promoText.contains(" ")) {
                    promoText = promoText.substring(promoText.indexOf(' ') + 1)
                }
            } catch (e: Exception) {
                Logger2.error(e)
            }
            textTitle.text = promoText
            // Only portrait adds the banner; it is removed later when updateUserType sees a type
            // other than TRIAL, FREE or DEV.
            if (ActivityHelper.isNotPro() && isTallScreen) {
                addBannerView()
            }
        } else {
            this.visibility = GONE
        }
    }
}
