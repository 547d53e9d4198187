/*
 * Shows recorded videos as markers on a Google Map, centred on a position from an app link or on
 * the device's last known location. onCreate lays out the screen and starts a worker thread that
 * reads the link's query parameters, picks videos by group and then posts moveCameraToVideos to
 * the UI thread. That method frames the camera and hands the videos to the marker loader, while
 * camera changes feed the visible bounds to the loader and the updater. Markers and their
 * presenters sit in two maps keyed by the same LatLng, and addMarker and removeMarker keep those
 * maps in step.
 */
package com.draritia.garrinix.ui.vom

import android.graphics.Point
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.BaseActivity
import com.draritia.garrinix.ControllerIds
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.MapMarkerInfoAdapter
import com.draritia.garrinix.MarkerPresenter
import com.draritia.garrinix.MarkerUpdater
import com.draritia.garrinix.MyVideoPresenter
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.R
import com.draritia.garrinix.StringUtils
import com.draritia.garrinix.control.MapsFragment
import com.draritia.garrinix.model.Video
import com.draritia.garrinix.model.VideosManager

class VideoOnMapActivity : BaseActivity() {
    companion object

    private var mapFragment: MapsFragment? = null
    private var googleMap: GoogleMap? = null
    private lateinit var locationClient: FusedLocationProviderClient
    private var signInItem: MenuItem? = null
    lateinit var infoAdapter: MapMarkerInfoAdapter
    /**
     * Receives each new viewport from the camera listener and the video list from
     * moveCameraToVideos.
     */
    private val markerLoader: MyVideoPresenter = MyVideoPresenter(this)
    private val markerUpdater: MarkerUpdater = MarkerUpdater(this)

    /**
     * Keeps positions oldest first, and addMarker evicts from the front of this list.
     */
    private val markerPositions = mutableListOf<LatLng>()
    /**
     * This map and presentersByLatLng share keys, so an exact LatLng lookup finds both the marker
     * and the presenter that made it.
     */
    private val markersByLatLng = HashMap<LatLng, Marker>()
    private val presentersByLatLng = HashMap<LatLng, MarkerPresenter>()

    // Keeps at most one position per cell of a 20x20 grid laid over the map bounds
    fun filterByGrid(latLngs: List<LatLng>, mapBounds: LatLngBounds): List<LatLng> {
        val latSize = (mapBounds.northeast.latitude - mapBounds.southwest.latitude)
        val lonSize = (mapBounds.northeast.longitude - mapBounds.southwest.longitude)
        val gridSize = 20.0
        val latGridSize = latSize / gridSize
        val lonGridSize = lonSize / gridSize
        val videoMap = HashMap<Point, LatLng>()
        latLngs.forEach { it ->
            val gridX = ((it.latitude - mapBounds.southwest.latitude) / latGridSize).toInt()
            val gridY = ((it.longitude - mapBounds.southwest.longitude) / lonGridSize).toInt()

            // A later position in the same cell overwrites an earlier one, so the last position in
            // the input wins each cell.
            videoMap[Point(gridX, gridY)] = it
        }
        val displayMarkers = mutableListOf<LatLng>()
        displayMarkers.addAll(videoMap.values)
        return displayMarkers
    }

    fun getMarker(latLng: LatLng): Marker? {
        return markersByLatLng[latLng]
    }

    fun getPresenter(latLng: LatLng): MarkerPresenter? {
        return presentersByLatLng[latLng]
    }

    fun getMapSettings(): UiSettings? {
        return googleMap?.uiSettings
    }

    /**
     * Returns null if the activity is finishing, if the presenter gives no options, or if anything
     * thrown while adding is caught and logged.
     */
    fun addMarker(latLng: LatLng, presenter: MarkerPresenter): Marker? {
        if(!isFinishing){
            val markerOptions: MarkerOptions = presenter.createMarkerOptions(latLng)?: return null
            try {
                val newMarker = googleMap!!.addMarker(markerOptions)
                // Once more than 100 positions are tracked, the oldest one is removed before the
                // new marker is stored.
                if (markerPositions.size > 100) {
                    removeMarker(markerPositions[0])
                }
                // put returns any marker already stored at this exact position. That marker is
                // taken off the map only after the new one replaces it, so each position keeps one
                // visible marker.
                val oldMarker = markersByLatLng.put(latLng, newMarker!!)
                if (presentersByLatLng.put(latLng, presenter) == null) markerPositions.add(latLng)
                oldMarker?.remove()
                return newMarker
            }catch (t: Throwable){
                Logger2.error(t)
            }
        }
        return null
    }

    fun removeMarker(latLng: LatLng) {
        // A registered presenter is the test for whether the position is tracked, and the marker
        // map is assumed to hold the same key.
        if (presentersByLatLng.containsKey(latLng)) {
            markerPositions.remove(latLng)
            val marker = markersByLatLng[latLng]!!
            marker.remove()

            val presenter = presentersByLatLng.remove(latLng)!!
            // Tells the owning presenter so that its own bookkeeping drops the position too.
            presenter.removeMarker(latLng)
        }
    }

    /**
     * Rounds each coordinate to four decimal places: 37.77494 becomes 377749.4, rounds to 377749,
     * then becomes 37.7749. Nearby points then give equal LatLng values, which match as HashMap
     * keys.
     */
    fun roundLatLng(lat: Double, lon: Double): LatLng {
        return LatLng(
            Math.round(lat * 10000.0) / 10000.0,
            Math.round(lon * 10000.0) / 10000.0
        )
    }

    /**
     * Calls GoogleMap and the menu item, so it runs on the UI thread through runOnUiThread.
     */
    fun moveCameraToVideos(
        latitude: Float,
        longitude: Float,
        videos: List<Video>?
    ) {
        if (StringUtils.isEmpty(PrefKeys.PermissionChecker.getGoogleAccount())) {
            signInItem!!.isVisible = true
        }

        // On every camera change, the visible bounds go to the updater and then to the loader.
        googleMap!!.setOnCameraChangeListener {
            markerUpdater.updateBounds(googleMap!!.projection.visibleRegion.latLngBounds)
            var viewport = googleMap!!.projection.visibleRegion.latLngBounds
            markerLoader.onCameraChange(viewport)
        }
        infoAdapter = MapMarkerInfoAdapter(this)
        googleMap!!.setInfoWindowAdapter(infoAdapter)
        googleMap!!.uiSettings.isRotateGesturesEnabled = false
        // The camera fits a bounding box only when there are at least two videos. Null, empty or
        // single-video lists centre on the given point at zoom 9.
        if (videos != null && videos.size > 1) {
            var minLat = Double.MAX_VALUE
            var minLon = Double.MAX_VALUE
            var maxLat = -Double.MAX_VALUE
            var maxLon = -Double.MAX_VALUE
            for (video in videos) {
                // Only videos with a location widen the box (a start not stored is read from the
                // first location). For starts at latitudes 1 and 3 the box spans 1 to 3.
                if (video.hasLocation() && video.latLngStart != null) {
                    if (video.latStart < minLat) minLat = video.latStart
                    if (video.latStart > maxLat) maxLat =
                        video.latStart
                    if (video.lonStart < minLon) minLon = video.lonStart
                    if (video.lonStart > maxLon) maxLon = video.lonStart
                }
            }
            // If maxLat is still at its starting value, no video had a location, so the code falls
            // back to centring on the point.
            if (maxLat != -Double.MAX_VALUE && maxLon != -Double.MAX_VALUE) {
                val bounds = LatLngBounds(LatLng(minLat, minLon), LatLng(maxLat, maxLon))
                googleMap!!.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        bounds,
                        (findViewById<ViewGroup>(ControllerIds.swipeRefresh))!!.width / 10
                    )
                )
            } else {
                googleMap!!.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(latitude.toDouble(), longitude.toDouble()),
                        9f
                    )
                )
            }
        } else {
            googleMap!!.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(latitude.toDouble(), longitude.toDouble()), 9f
                )
            )
        }
        googleMap!!.setOnInfoWindowClickListener(infoAdapter)

        // Only a null list counts as empty here, so an empty group list does not.
        markerUpdater.setEmptyState(videos == null)
        markerLoader.bindVideos(videos)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_on_map)
        // findFragmentById needs setContentView to have run first.
        mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as MapsFragment?
        locationClient = LocationServices.getFusedLocationProviderClient(this)

        initViews()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_video_on_map, menu)
        // Stored for the worker thread, which waits until it is set, and for moveCameraToVideos,
        // which shows it.
        signInItem = menu?.findItem(R.id.menuSignIn)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.menuSignIn -> {
                ActivityHelper.showGoogleAccountDialog(this, false, null)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        val signInAccount: String? = PrefKeys.PermissionChecker.getGoogleAccount()
        // Puts the stored account name under the toolbar title, and leaves the subtitle alone when
        // none is stored.
        if (StringUtils.isEmpty(signInAccount).not()) {
            val toolbar: Toolbar = findViewById(ControllerIds.toolbar)
            toolbar.subtitle = signInAccount
        }
    }

    /**
     * Runs on the worker thread started by initViews.
     */
    private fun resolveIntentAndLocate() {
        val appLinkData = intent.data

        var centerLat = 37.7749f
        var centerLong = 122.4194f

        var videos: List<Video>? = null
        if (appLinkData != null) {
            val strLat: String? = appLinkData.getQueryParameter("latitude")
            val strLon: String? = appLinkData.getQueryParameter("longitude")
            if (StringUtils.isEmpty(strLat).not() && StringUtils.isEmpty(strLon).not()) {
                // A value that is not numeric keeps the default for that coordinate.
                centerLat = strLat!!.toFloatOrNull() ?: centerLat
                centerLong = strLon!!.toFloatOrNull() ?: centerLong
            }

            val strGroupId: String? = appLinkData.getQueryParameter("videoGroupId")
            if (StringUtils.isEmpty(strGroupId).not()) {
                // Text that is not numeric gives a null id and no videos. Otherwise every video
                // in VideosManager whose groupId matches is collected.
                val groupId: Int? = strGroupId!!.toIntOrNull()
                videos = ArrayList()

                for (video in VideosManager.videoMap.values) {
                    if (groupId != null) {
                        if (groupId == video.groupId) {
                            (videos as ArrayList<Video>).add(video)
                        }
                    }
                }
            }
        }
        // getMap() waits off the main thread until the map is ready (the field may still be null)
        googleMap = mapFragment!!.getMap()

        // Wait until the options menu has been created, as moveCameraToVideos shows it
        while (signInItem == null) {
            // The 10 ms sleep blocks only this worker thread, not the UI thread.
            SystemClock.sleep(10)
        }

        // The default latitude means no position was passed in, so use the last known location
        if (centerLat == 37.7749f) {
            // The lookup is asynchronous. A null location keeps the default centre, and the camera
            // move is then posted to the UI thread.
            locationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    centerLat = location.latitude.toFloat()
                    centerLong = location.longitude.toFloat()
                }
                runOnUiThread(Runnable {
                    moveCameraToVideos(
                        centerLat,
                        centerLong,
                        videos
                    )
                })
            }
        } else {
            runOnUiThread(Runnable { moveCameraToVideos(centerLat, centerLong, videos) })
        }
    }

    private fun initViews() {
        val toolbar: Toolbar = findViewById(ControllerIds.toolbar)
        setupToolbar(toolbar)

        val swipeRefresh: SwipeRefreshLayout = findViewById(ControllerIds.swipeRefresh)
        // Disabled so that a pull gesture starts no refresh. The layout is still used to size the
        // camera padding.
        swipeRefresh.isEnabled = false

        // Parsing and waiting for the menu happen off the main thread, which goes on to create the
        // options menu.
        Thread(Runnable { resolveIntentAndLocate() }).start()
    }
}
