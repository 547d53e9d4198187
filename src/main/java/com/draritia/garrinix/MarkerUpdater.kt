package com.draritia.garrinix

import com.draritia.garrinix.ui.vom.VideoOnMapActivity
import com.garrinix.video.data.WebVideoRepositoryImpl
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The web videos ([Trip]s) on the video map: for each new viewport it asks the web-video server
 * for the trips in view and puts them on the map as markers, turned to their bearing. Trips are
 * shown while the map has no group of the user's own videos to show (the empty state).
 */
class MarkerUpdater(private val activity: VideoOnMapActivity) : MarkerPresenter {
    private val repository: VideoRepository by lazy {
        WebVideoRepositoryImpl(Schedulers.io(), activity)
    }
    private val trips = HashMap<LatLng, Trip>()
    private var emptyState = false
    private var request: Disposable? = null

    override fun createMarkerOptions(latLng: LatLng): MarkerOptions? {
        val trip = trips[latLng] ?: return null
        return MarkerOptions().position(latLng).rotation(trip.bearing)
    }

    override fun removeMarker(latLng: LatLng) {
        trips.remove(latLng)
    }

    fun setEmptyState(empty: Boolean) {
        emptyState = empty
    }

    fun updateBounds(bounds: LatLngBounds) {
        if (!emptyState) {
            return
        }
        // only the latest viewport matters
        request?.dispose()
        request = repository.getWebVideos(bounds.southwest, bounds.northeast,
                PrefKeys.PermissionChecker.getGoogleAccount(), null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ page ->
                    for (trip in page.trips) {
                        showTrip(trip)
                    }
                }, { error ->
                    Logger2.error(error)
                })
    }

    private fun showTrip(trip: Trip) {
        val latLng = activity.roundLatLng(trip.latStart, trip.lonStart)
        // a position already on the map keeps its marker
        if (activity.getPresenter(latLng) == null && !activity.isFinishing) {
            trips[latLng] = trip
            activity.addMarker(latLng, this)?.tag = trip
        }
    }
}
