/*
 * Supplies info window contents for map markers and handles clicks on them, acting on each
 * marker's tag. A Trip opens its url, and a Video goes to ActivityHelper.openVideo. One
 * MarkerInfoView is built per marker and reused.
 */
package com.draritia.garrinix

import android.content.Intent
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.draritia.garrinix.model.Video
import com.draritia.garrinix.ui.vom.VideoOnMapActivity
import java.util.WeakHashMap

class MapMarkerInfoAdapter(var activity: VideoOnMapActivity) : GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {
    /**
     * Weak keys let a marker's cached view go once the marker is no longer strongly held.
     */
    var infoViews: WeakHashMap<Marker, MarkerInfoView> = WeakHashMap()

    var lastMarker: Marker? = null

    /**
     * Returning null keeps the map's default frame, and the map then asks getInfoContents for the
     * inner view.
     */
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    override fun getInfoContents(marker: Marker): View? {
        if (infoViews[marker] == null) {
            val markerInfoView = MarkerInfoView(activity, null)
            val tag = marker.tag
            if (tag is Trip) {
                markerInfoView.bindTrip(tag, marker)
            } else if (tag is Video) {
                markerInfoView.bindVideo(tag, marker)
            }
            infoViews.put(marker, markerInfoView)
        }
        lastMarker = marker
        return infoViews[marker]
    }

    override fun onInfoWindowClick(marker: Marker) {
        val tag = marker.tag
        when (tag) {
            is Trip -> {
                val intent = AutoIntent.createUrlIntent(tag.url)
                activity.startActivity(intent)
            }
            is Video -> ActivityHelper.openVideo(activity, tag)
        }
    }
}
