package com.draritia.garrinix

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Makes the markers of one kind on the video map and forgets a position when the map drops its
 * marker.
 */
interface MarkerPresenter {
    fun createMarkerOptions(latLng: LatLng): MarkerOptions?

    fun removeMarker(latLng: LatLng)
}
