/*
 * Shows the user's video markers on a map for videos whose start point lies inside the visible
 * bounds, with a switch to turn them on or off. bindVideos must run first, because it stores the
 * optional video list, finds the switch, registers this class as its listener and captures the
 * icon bitmap. Each camera change stores the bounds and starts a thread that collects in-bounds
 * videos and thins them when there are more than 50. It then posts each marker add to the UI
 * thread. The markers map lets createMarkerOptions rotate each icon by its video's bearing.
 */
package com.draritia.garrinix

import android.graphics.Bitmap
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.draritia.garrinix.model.Video
import com.draritia.garrinix.model.VideosManager
import com.draritia.garrinix.ui.vom.VideoOnMapActivity

class MyVideoPresenter(private val activity: VideoOnMapActivity)
    : CompoundButton.OnCheckedChangeListener, MarkerPresenter {

    private var switchMy: SwitchCompat? = null
    private var mapBounds: LatLngBounds? = null
    private var mapSettings: UiSettings? = null
    private var filteredVideos: List<Video>? = null
    private var myIcon: Bitmap? = null
    /**
     * Maps each marker position to its video and is written only inside runOnUiThread blocks.
     */
    private val markers = HashMap<LatLng, Video>()

    /**
     * Returns null once the icon bitmap is recycled, and the video must already be stored under
     * latLng because its bearing is read with a non-null assertion.
     */
    override fun createMarkerOptions(latLng: LatLng): MarkerOptions? {
        return if (!myIcon!!.isRecycled) {
            MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(myIcon!!))
                    .rotation(markers[latLng]!!.getBearing())
        } else null
    }

    override fun removeMarker(latLng: LatLng) {
        markers.remove(latLng)
    }

    fun showVideoMarker(video: Video?) {
        activity.runOnUiThread {
            val latLng = activity.roundLatLng(
                    video!!.latStart.toDouble(), video.lonStart.toDouble())
            // Skips positions this presenter already owns, so repeated camera moves do not add
            // duplicates.
            if (activity.getPresenter(latLng) != this) {
                if (!activity.isFinishing) {
                    // The video is stored before addMarker so that createMarkerOptions can find
                    // its bearing.
                    markers[latLng] = video
                    activity.addMarker(latLng, this)?.tag = video
                }
            }
        }
    }

    fun bindVideos(videos: List<Video>?) {
        this.filteredVideos = videos

        this.mapSettings = activity.getMapSettings()
        this.switchMy = activity.findViewById(R.id.switchMy)
        // Checking the switch before the listener is attached means this initial change does not
        // call onCheckedChanged.
        if (videos != null && switchMy != null) {
            switchMy!!.isChecked = true
        }

        switchMy?.setOnCheckedChangeListener(this)

        val iconMyImg = activity.findViewById<View>(R.id.iconMy)
        // The iconMy view's drawing cache becomes the marker bitmap, which createMarkerOptions
        // needs to be non-null.
        iconMyImg.buildDrawingCache()
        myIcon = iconMyImg.drawingCache
    }

    fun onCameraChange(bounds: LatLngBounds) {
        if (App.isDebug()) Logger2.debug("MyVideoPresenter", "onCameraChange() - $bounds")

        // These bounds are kept so that turning the switch back on can reload markers for the
        // current view.
        this.mapBounds = bounds
        loadMarkersAsync(bounds)
    }

    fun loadMarkersAsync(bounds: LatLngBounds?) {
        Thread(Runnable {
            // Null bounds, which occur when the switch is turned on before any camera change, load
            // nothing.
            if (switchMy!!.isChecked && bounds != null) {
                val videos = (if (filteredVideos == null) {
                    VideosManager.videoMap.values
                } else {
                    filteredVideos!!.toList()
                }).toMutableList()

                var markers: List<LatLng> = mutableListOf()
                val videoHashMap = HashMap<LatLng, Video>()
                for (video in videos) {
                    val latLng = video.latLngStart
                    if (latLng != null) {
                        // The comparisons are strict, so with bounds spanning latitudes 10 to 20,
                        // a point at exactly 20.0 is left out.
                        if (latLng.latitude > bounds.southwest.latitude && latLng.latitude < bounds.northeast.latitude) {
                            if (latLng.longitude > bounds.southwest.longitude && latLng.longitude < bounds.northeast.longitude) {
                                val markerValue = LatLng(latLng.latitude, latLng.longitude)
                                markers = markers + markerValue
                                video.getBearing()
                                videoHashMap[markerValue] = video
                            }
                        }
                    }
                }

                // Too many markers in view: let the activity pick a subset
                markers = if (markers.size > MAX_VISIBLE_MARKER) {
                    // For example, 51 points go through filterByGrid, while 50 are shown as they
                    // are.
                    activity.filterByGrid(markers, bounds)
                } else {
                    markers
                }

                for (latLng in markers) {
                    // Each returned point is looked up in videoHashMap, so only points taken from
                    // the given list find a video.
                    showVideoMarker(videoHashMap[latLng])
                }
            }
        }).start()
    }

    fun clearMarkers() {
        activity.runOnUiThread {
            // Iterating over a copy of the keys lets the map change during the loop.
            for (latLng in ArrayList<LatLng>(markers.keys)) {
                activity.removeMarker(latLng)
            }
            markers.clear()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            loadMarkersAsync(mapBounds)
        } else {
            clearMarkers()
        }
    }

    companion object {
        private const val MAX_VISIBLE_MARKER = 50
    }
}
