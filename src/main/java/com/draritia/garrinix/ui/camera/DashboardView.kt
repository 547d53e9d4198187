/*
 * Inflates the camera dashboard overlay and draws live speed, distance and heading onto it: speed
 * as a number and as a bar scaled by speed, distance as a four-digit readout with one decimal, and
 * heading by rotating the compass image. Every setter does nothing until the hosting activity
 * reports its camera ready. Child views come through findCachedView, which keeps each view it
 * finds in a map. Clicks on both buttons go to the activity's onClick.
 */
package com.draritia.garrinix.ui.camera

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.draritia.garrinix.App
import com.draritia.garrinix.AppTags
import com.draritia.garrinix.BaseCamcorderActivity
import com.draritia.garrinix.ControllerIds
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.PrefReader
import com.draritia.garrinix.R

class DashboardView (context: Context, attributeSet: AttributeSet?) : FrameLayout(context, attributeSet) {

    /**
     * The cast throws unless the view is inflated with a BaseCamcorderActivity context; both click
     * forwarders and the isCameraReady checks go through it.
     */
    val activity: BaseCamcorderActivity = context as BaseCamcorderActivity
    private val childViewCache: MutableMap<Int, View?> = LinkedHashMap()

    init {
        View.inflate(context, R.layout.view_dashboard, this)
        // Only a stored value of exactly "2.237" picks the MPH label; any other string, including
        // the default being absent, picks Km/H.
        val stringUnitPreferenceValue = PrefReader.getString(PrefKeys.speedUnitPref, "2.237")
        (findCachedView(ControllerIds.speedUnitText) as TextView).text = if ("2.237" == stringUnitPreferenceValue) "MPH" else "Km/H"
        // Distance and compass are shown only outside portrait; their setters test this visibility
        // and skip updates while the views are GONE.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            (findCachedView(ControllerIds.distanceText) as TextView).visibility = View.GONE
            (findCachedView(ControllerIds.compassView) as ImageView).visibility = View.GONE
        } else {
            (findCachedView(ControllerIds.distanceText) as TextView).visibility = View.VISIBLE
            (findCachedView(ControllerIds.compassView) as ImageView).visibility = View.VISIBLE
        }
        (findCachedView(ControllerIds.recordButton) as FloatingActionButton).setOnClickListener { view -> forwardRecordClick(view) }
        (findCachedView(ControllerIds.secondaryButton) as FloatingActionButton).setOnClickListener { view -> forwardSecondaryClick(view) }
    }

    private fun forwardRecordClick(view: View) {
        activity.onClick(view)
    }

    private fun forwardSecondaryClick(view: View) {
        activity.onClick(view)
    }

    private var marginParams: MarginLayoutParams? = null
    private var originalRightMargin = 0
    private var originalWidth = 0
    /**
     * Speed at which the bar reaches its full layout width; faster speeds are clamped to it.
     */
    private var maxSpeed = 200f

    /**
     * Returns the record floating action button typed as its ImageButton superclass.
     */
    fun getButtonRecord(): ImageButton = findCachedView(ControllerIds.recordButton) as FloatingActionButton

    fun getTextSpeed() = findCachedView(ControllerIds.speedText) as TextView

    @SuppressLint("SetTextI18n")
    fun setDistanceView(distance: Float) {
        // Shows the last four whole digits, zero-padded, and a truncated tenth: 12345.67 keeps
        // 2345.67, splits into 2, 3, 4, 5 and tenths 6, giving "2345.6"; 42 gives "0042.0".
        if (activity.isCameraReady && (findCachedView(ControllerIds.distanceText) as TextView).visibility == View.VISIBLE) {
            var tmpFloat = distance % 10000
            val thousands = (tmpFloat / 1000).toInt()
            tmpFloat -= thousands * 1000f
            val hundreds = (tmpFloat / 100).toInt()
            tmpFloat -= hundreds * 100f
            val tens = (tmpFloat / 10).toInt()
            tmpFloat -= tens * 10f
            val ones = tmpFloat.toInt()
            tmpFloat -= ones
            val tenths = (tmpFloat / 0.1).toInt()
            (findCachedView(ControllerIds.distanceText) as TextView).text = "$thousands$hundreds$tens$ones.$tenths"
        }
    }

    @Synchronized
    fun setCompassView(rotation: Float) {
        if (activity.isCameraReady && (findCachedView(ControllerIds.compassView) as ImageView).visibility == View.VISIBLE) {
            (findCachedView(ControllerIds.compassView) as ImageView).rotation = -rotation
        }
    }

    fun setSpeedView(speed: Int) {
        if (activity.isCameraReady) {
            (findCachedView(ControllerIds.speedText) as TextView).text = speed.toString()
            // The text keeps the raw speed while the bar uses the clamped value, so 250 shows
            // "250" with a full bar.
            val finalSpeed = if (speed >= 200) 200 else speed
            // The first call records the bar's layout width and right margin as the full-scale
            // baseline; later calls scale from these, not from the already shrunk params.
            if (marginParams == null) {
                val layoutParams: MarginLayoutParams = (findCachedView(ControllerIds.speedBar) as ImageView).layoutParams as MarginLayoutParams
                marginParams = layoutParams
                originalRightMargin = layoutParams.rightMargin
                originalWidth = layoutParams.width
            }
            val layoutParams = marginParams
            // Width 400 and speed 50 give 400 * 50 / 200 = 100; the right margin then grows by the
            // removed 300, so width plus right margin stays at the original sum.
            layoutParams!!.width = (originalWidth * finalSpeed / maxSpeed).toInt()
            layoutParams.rightMargin = originalWidth + originalRightMargin - layoutParams.width
            if (App.isDebug()) {
                Logger2.debug(AppTags.tag(), String.format("setSpeedView() speed: %s, width: %s, rightMargin: %s", finalSpeed, layoutParams.width, layoutParams.rightMargin))
            }
        }
    }

    /**
     * Only non-null results are cached, so an id missing from the layout is searched again on
     * every call, and callers cast the result without a null check.
     */
    fun findCachedView(id: Int): View? {
        var v: View? = childViewCache[id]
        if (v == null) {
            v = findViewById(id)
            if (v != null) {
                childViewCache[id] = v
            }
        }
        return v
    }

}
