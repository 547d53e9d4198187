/*
 * Fills a map info-window view for either one of the user's videos or a web trip, then loads the
 * thumbnail asynchronously. Google Maps renders an info window as a static snapshot, so setting
 * the image alone would not appear. showThumbnail therefore calls showInfoWindow again, but only
 * while that marker's window is still open.
 */
package com.draritia.garrinix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.draritia.garrinix.model.Video
import com.draritia.garrinix.model.VideoManager
import com.google.android.gms.maps.model.Marker
import java.text.DateFormat

/**
 * The info window of a marker on the video map: thumbnail, title and a second line. The thumbnail
 * comes later than the window, so the window is shown again when it arrives.
 */
class MarkerInfoView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val thumbnail: ImageView
    private val title: TextView
    private val subtitle: TextView

    init {
        orientation = VERTICAL
        inflate(context, R.layout.view_marker_info, this)
        thumbnail = findViewById(R.id.markerThumbnail)
        title = findViewById(R.id.markerTitle)
        subtitle = findViewById(R.id.markerSubtitle)
    }

    fun bindVideo(video: Video, marker: Marker) {
        title.text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(video.startAt)
        subtitle.text = if (StringUtils.isBlank(video.address)) video.distanceString else video.address
        // The thumbnail is fetched on a plain background thread, and a null bitmap leaves the
        // image view as it was. The result is posted to the main thread because views may only be
        // touched there.
        Thread {
            val bitmap = VideoManager.getThumbnail(video)
            if (bitmap != null) {
                App.getInstance().post { showThumbnail(bitmap, marker) }
            }
        }.start()
    }

    fun bindTrip(trip: Trip, marker: Marker) {
        title.text = trip.title
        subtitle.text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(trip.stopAt)
        // Glide gets the application context, so the request is not tied to this view, and it
        // decodes at the marker thumbnail dimensions.
        Glide.with(context.applicationContext)
                .asBitmap()
                .load(trip.thumbnailUrl)
                .into(object : CustomTarget<Bitmap>(resources.getDimensionPixelSize(R.dimen.marker_thumbnail_width),
                        resources.getDimensionPixelSize(R.dimen.marker_thumbnail_height)) {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        showThumbnail(resource, marker)
                    }

                    // When Glide clears the bitmap, the placeholder replaces it so the view stops
                    // drawing a released bitmap.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        thumbnail.setImageDrawable(placeholder)
                    }
                })
    }

    private fun showThumbnail(bitmap: Bitmap, marker: Marker) {
        thumbnail.setImageBitmap(bitmap)
        if (marker.isInfoWindowShown) {
            marker.showInfoWindow()
        }
    }
}
