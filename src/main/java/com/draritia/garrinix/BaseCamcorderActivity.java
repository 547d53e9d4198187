/*
 * Runs the camcorder screen: a recorder controller whose view sits in the preview container, a
 * dashboard with record and collision buttons, a map that traces the route, and a toolbar
 * chronometer. Button clicks, EventBus events and lifecycle callbacks all request state changes
 * through onStateChanged, and applyState, holding stateLock, turns each change into startGuarding,
 * stopGuarding, onCrashed or restartRecording. Guarding sets segmentStart and segmentDuration, and
 * tickChronometer runs every second while in GUARD or EMERGENCY, showing elapsed and total time
 * and asking for RESTART once a segment runs past its length. Creating, starting and stopping the
 * recorder go through startPreview, startRecorderNow and stopPreview, and the last two hold
 * recorderLock. Event delivery is bounded by registering in onCreate and unregistering in
 * onDestroy.
 */
package com.draritia.garrinix;

import de.greenrobot.event.EventBus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.draritia.garrinix.control.MapsFragment;
import com.draritia.garrinix.model.Location;
import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.recorder.CamcorderRecorder;
import com.draritia.garrinix.recorder.RecordService;
import com.draritia.garrinix.recorder.RecorderController;
import com.draritia.garrinix.recorder.RecorderEvent;
import com.draritia.garrinix.recorder.RecorderState;
import com.draritia.garrinix.recorder.RequestEvent;
import com.draritia.garrinix.ui.SplashActivity;
import com.draritia.garrinix.ui.camera.DashboardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as its own click listener for the preview view and the record and collision buttons, and as
 * the listener for recorder state changes.
 */
@SuppressLint("Registered")
public class BaseCamcorderActivity extends BaseActivity implements
        View.OnClickListener, RecorderState.StateListener {

    /**
     * Width and height in pixels of the toolbar logo drawable that setToolbarIcon bounds. It is
     * computed once, when the class loads.
     */
    public static final int iconSize = DimensionUtils.dpToPx(8);
    public RecorderController recorder;
    public ViewGroup previewContainer;
    public MapsFragment mapFragment;
    public ViewGroup mapHolder;
    public DashboardView dashboardView;
    public Menu menuManager;
    public GpsDialog gpsPrompt;
    public ViewGroup controlsContainer;
    public BaseCamcorderActivity activity;
    public ProgressBar progressBar;
    public ViewGroup overlayContainer;
    public PowerManager powerManager;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that loads the
     * class. tickChronometer reschedules itself on it.
     */
    public static final Handler handler = new Handler();
    @SuppressLint("PrivateResource")
    public Toolbar toolbar;
    public AlertDialog gpsDialog;
    /**
     * The camera menu's current dialog.
     */
    public AlertDialog dialog;
    public TextView addressView;
    public Popup popup;
    public Marker locationMarker;
    public BitmapDescriptor markerIcon;
    /**
     * Set only when fullBright is off and stays null otherwise, so every acquire and release
     * checks it for null first.
     */
    public WakeLockManager.WakeLockHandle keepAwake;
    /**
     * Value of elapsedRealtime when the current segment began. tickChronometer subtracts it from
     * the current time to get the elapsed time.
     */
    public long segmentStart;
    /**
     * Segment length in milliseconds, parsed from a string pref. The record interval defaults to
     * 300000 (5:00) and the emergency interval to 60000 (1:00).
     */
    public long segmentDuration;
    public CameraFactory cameraFactory;
    /**
     * Static, so every instance shares it. It serializes the body of applyState, and because it is
     * reentrant the thread that holds it can take it again.
     */
    public static ReentrantLock stateLock = new ReentrantLock();
    /**
     * Formats durations, so it counts in UTC: the device's time zone offset is not added.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
            "mm:ss", Locale.getDefault());
    static {
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Static lock taken by startRecorderNow and stopPreview around their recorder access.
     */
    public static ReentrantLock recorderLock = new ReentrantLock();
    /**
     * Starts at STANDBY. Only applyState writes it, and the click, tick and stop logic branch on
     * it.
     */
    public RecorderState state = RecorderState.STANDBY;
    /**
     * Set by the stop paths and cleared by a record-button start and by onStop. resumeIfNotStopped
     * reopens the preview only while it is true.
     */
    public boolean userStopped = false;
    public SharedPreferences prefs;

    /**
     * Points drawn as the route polyline. updateLocation caps the list at 51 entries.
     */
    public LinkedList<LatLng> routePoints;

    /**
     * Integer.MIN_VALUE means no orientation has been saved, and stopGuarding then leaves the
     * requested orientation alone.
     */
    public int savedOrientation = Integer.MIN_VALUE;

    /**
     * Runs before onCreate, so these fields are set before any lifecycle callback reads them.
     */
    public BaseCamcorderActivity() {
        prefs = PrefKeys.getPreferences();
        cameraFactory = CameraFactory.getInstance();
        routePoints = new LinkedList<>();
    }

    /**
     * Confirm handler for the GPS prompt. It takes a View so it fits the listener signature, opens
     * the system location settings and then closes the prompt.
     */
    private void openLocationSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                .addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        gpsPrompt.dismiss();
    }

    /**
     * Tapping the map closes the menu.
     */
    private void onMapClick(LatLng latLng) {
        menuManager.hideMenu();
    }

    /**
     * Callback for getMapAsync, run once the map is ready.
     */
    private void setupMapListener(GoogleMap map) {
        map.setOnMapClickListener(this::onMapClick);
    }

    /**
     * Target that onStateChanged posts when it is called off the main thread.
     */
    private void dispatchState(RecorderState state) {
        applyState(state);
    }

    /**
     * Reached from stopGuarding. It starts a non-instant preview, which waits in waitForReady,
     * only when the user stopped recording and the activity is still started.
     */
    private void resumeIfNotStopped() {
        if (userStopped && isActivityStarted()) {
            startPreview(false);
        }
    }

    /**
     * Checks the recorder for null because it can be torn down between the wait in waitForReady
     * and this posted call.
     */
    private void bindMenuToRecorder() {
        if (recorder != null) {
            menuManager.attachRecorder(recorder);
        }
    }

    /**
     * Runs after waitForRecordingStop has seen the recorder stop. Setting userStopped first lets
     * stopGuarding's resumeIfNotStopped reopen the preview.
     */
    private void stopByUser() {
        if (!isActivityStarted()) {
            return;
        }
        userStopped = true;
        stopGuarding();
    }

    /**
     * Called from applyState when the state enters EMERGENCY. The segment clock restarts on the
     * emergency interval, so tickChronometer counts down the emergency segment, and the title and
     * icon switch before the recorder is checked.
     */
    public synchronized void onCrashed() {
        if (App.isDebug()) {
            Logger2.debug("CamcorderActivity", "afterCrashed()");
        }
        // A stored value that is not a whole number makes parseInt throw here, and nothing in this
        // method catches it.
        segmentDuration = Integer.parseInt(PrefReader.getString(PrefKeys.emergencyIntervalPref, "60000"));
        segmentStart = SystemClock.elapsedRealtime();
        setTitle(R.string.state_emergency);
        setToolbarIcon(R.drawable.ic_exclamation);
        if (recorder == null || recorder.getRecorder() == null) {
            return;
        }
        CamcorderRecorder recorderInstance = recorder.getRecorder();
        // With direct call on (default off), the stored number is dialed (default "911").
        // Otherwise a popup shows the last saved location.
        boolean directCall = prefs.getBoolean(PrefKeys.directCallPref, false);
        if (directCall) {
            ActivityHelper.dialPhone(this, PrefReader.getString(PrefKeys.callNumberPref, "911"));
        } else {
            // Kept in a field so that dismissPopup, reached from stopPreview, can close it later.
            popup = Popup.create(this, recorderInstance.lastSavedLocation);
        }
        // A current video whose type is not ACCIDENT gets the emergency interval read again, this
        // time through the prefs object.
        if (recorderInstance.getVideo() != null && Video.Type.ACCIDENT != recorderInstance.getVideo().getType()) {
            segmentDuration = Integer.parseInt(prefs.getString(PrefKeys.emergencyIntervalPref, "60000"));
        }
    }

    /**
     * With fullBright (default on) the window flag keeps the screen on. Otherwise a dim wake lock
     * is taken, which startGuarding reacquires and stopGuarding and onStop release.
     */
    public void keepScreenAwake() {
        // Installs the toolbar as the action bar, so toolbar must be set before this is called.
        setSupportActionBar(toolbar);
        if (prefs.getBoolean(PrefKeys.fullBrightPref, true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            keepAwake = WakeLockManager.acquire(getApplicationContext(), PowerManager.SCREEN_DIM_WAKE_LOCK);
        }
    }

    /**
     * Returns false and shows the prompt only when three things hold: GPS is not reported as
     * enabled (null counts as off), the launch intent has ACTION_MAIN, and the use-GPS pref is on
     * (default true). In every other case it returns true.
     */
    public boolean checkGpsEnabled() {
        Boolean gpsEnabled = EnvironmentChecker.INSTANCE.getGpsEnabled(getApplicationContext());
        if (!Boolean.TRUE.equals(gpsEnabled)
                && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && PrefReader.getBoolean(PrefKeys.useGpsPref, true)) {
            // The prompt is built once and reused on later checks, so its confirm listener and
            // options are set only once.
            if (gpsPrompt == null) {
                gpsPrompt = GpsDialog.create(this, R.string.dialog_gps_title, DialogMessages.gpsMessage, R.id.vGroupParent);
                gpsPrompt.setOnConfirmListener(this::openLocationSettings)
                        .setOptions(new DialogOptions.DialogOptionsBuilder().setWidth(ViewGroup.LayoutParams.MATCH_PARENT).build());
            }
            gpsPrompt.show();
            return false;
        }
        return true;
    }

    /**
     * Recording is stopped before the recorder itself. removePreview reads recorder.getView(), so
     * the field is nulled only afterwards.
     */
    public void destroyViews() {
        if (App.isDebug()) {
            Logger2.info("CamcorderActivity", "destroyViews()");
        }
        if (recorder != null) {
            recorder.getVideo();
            recorder.stop();
            removePreview();
            recorder = null;
        }
        // Goes through applyState, so STANDBY runs stopGuarding, which restores the orientation
        // and resets the record button.
        onStateChanged(RecorderState.STANDBY);
    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    public void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    public void hideOverlay() {
        overlayContainer.setVisibility(View.GONE);
    }

    public MapsFragment getMapFragment() {
        return mapFragment;
    }

    /**
     * Animates the dashboard and controls out and hides the progress bar. It does nothing when the
     * dashboard is not visible. onClick alternates it with showControls.
     */
    public void showDashboard() {
        if (dashboardView.getVisibility() == View.VISIBLE) {
            ActivityHelper.animateViewOut(dashboardView, false);
            ActivityHelper.animateViewOut(controlsContainer, true);
            progressBar.setVisibility(View.GONE);
        }
    }

    @SuppressLint("WrongViewCast")
    public synchronized void initMapFragment() {
        if (!isActivityStarted()) {
            return;
        }
        int threshold = PrefReader.getInt(PrefKeys.sensorThresholdPref, 20) * 100;
        progressBar.setSecondaryProgress(threshold);
        progressBar.setMax(threshold * 2);
        // Any Throwable while setting up the map is logged and swallowed, so the screen continues
        // without a map and the speed view is still reset.
        try {
            boolean available = MapsFragment.isGoogleMapsAvailable();
            if (available) {
                LayoutInflater layoutInflater = getLayoutInflater();
                layoutInflater.inflate(R.layout.camera_map_item, mapHolder);
                mapHolder.setVisibility(View.VISIBLE);
                // The fragment comes from the layout inflated just above, so it can be looked up
                // by id only after that inflate.
                mapFragment = (MapsFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                mapFragment.getMapAsync(this::setupMapListener);
                menuManager.setupMenuItems();
            }
        } catch (Throwable e) {
            Logger2.error(e);
        }
        dashboardView.setSpeedView(0);
    }

    public boolean isRecording() {
        // Uses the recorder's isPreviewing, so any existing recorder with a live preview counts as
        // recording.
        return recorder != null && recorder.isPreviewing();
    }

    /**
     * Locks the requested orientation to the way the device is held now. For example, a landscape
     * configuration at ROTATION_270 becomes REVERSE_LANDSCAPE, and a portrait one at ROTATION_0
     * becomes PORTRAIT. An undefined configuration leaves the request unchanged.
     */
    public void updateOrientation() {
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_180:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    default:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_180:
                    case Surface.ROTATION_270:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    default:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void refreshProgress() {
        if (App.isDebug()) {
            Logger2.debug("CamcorderActivity", "progress()");
        }
    }

    /**
     * Precondition: recorder must be non-null, because its view is read here.
     */
    public void removePreview() {
        if (App.isDebug()) {
            Logger2.debug("CamcorderActivity", "removePreview()");
        }
        previewContainer.removeView(recorder.getView());
    }

    /**
     * Handles RESTART. The segment clock restarts on the record interval. When there is no
     * recorder or it is not guarding, a recording recorder is torn down and a new one is built
     * instantly. Otherwise the existing recorder is started again through startRecorderNow.
     */
    public synchronized void restartRecording() {
        if (!isActivityStarted()) {
            return;
        }
        segmentDuration = Integer.parseInt(PrefReader.getString(PrefKeys.recordIntervalPref, "300000"));
        updateTitle();
        segmentStart = SystemClock.elapsedRealtime();
        // Computed before stopPreview so it reflects the recorder as it was before the restart
        // began.
        boolean restart = recorder == null || !recorder.isGuarding();
        if (isRecording()) {
            stopPreview();
            if (restart && recorder != null) {
                recorder.stop();
                removePreview();
                recorder = null;
            }
        }
        if (isActivityStarted()) {
            if (restart) {
                startPreview(true);
            } else {
                startRecorderNow();
            }
        }
    }

    /**
     * Asks for GUARD, then marks the current video NORMAL. recorder must be non-null here, because
     * it is dereferenced without a check.
     */
    public synchronized void setNormalRecording() {
        onStateChanged(RecorderState.GUARD);
        updateTitle();
        CamcorderRecorder recorderInstance = this.recorder.getRecorder();
        if (recorderInstance != null && recorderInstance.getVideo() != null) {
            recorderInstance.getVideo().setType(Video.Type.NORMAL);
        }
    }

    /**
     * Acts only when Maps is available and the map view has layout params whose width is not 1
     * pixel.
     */
    public void updateLocation(Location location) {
        if (MapsFragment.isGoogleMapsAvailable()) {
            if (
                    mapFragment != null &&
                            mapFragment.getView() != null &&
                            mapFragment.getView().getLayoutParams() != null &&
                            mapFragment.getView().getLayoutParams().width !=
                                    1) {
                // Removes the oldest point only while there are more than 50, before adding the
                // new one. A list of 51 therefore drops to 50 and grows back to 51, and never
                // holds more.
                if (routePoints.size() > 50) {
                    routePoints.remove(0);
                }
                // The 32 dp marker icon is built on the first fix and reused afterwards.
                if (markerIcon == null) {
                    int size = DimensionUtils.dpToPx(32);
                    markerIcon = MarkerIcons.MarkerIconFactory.create(this, R.drawable.marker_current, size, size);
                }
                routePoints.add(new LatLng(location.getLat(), location.getLon()));
                mapFragment.showRoute(routePoints);

                LatLng latLng = new LatLng(location.getLat(), location.getLon());
                GoogleMap map = mapFragment.getMap();
                if (map != null) {
                    // The marker is added on the first fix and moved on later ones, and the camera
                    // is animated to follow each fix.
                    if (locationMarker == null) {
                        locationMarker = map.addMarker(new MarkerOptions().position(latLng).icon(markerIcon));
                    } else {
                        locationMarker.setPosition(latLng);
                    }
                    map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                }
            }
        }
    }

    /**
     * Fed by ProgressEvent. Values that arrive while the activity is not started are dropped.
     */
    public synchronized void setProgressValue(int value) {
        if (isActivityStarted()) {
            progressBar.setProgress(value);
        }
    }

    /**
     * Sets the new state before running its handler, so code reached from here sees it.
     * startGuarding calls tickChronometer, which only reschedules itself while the state is GUARD
     * or EMERGENCY. Does nothing when the requested state equals the current one.
     */
    public void applyState(RecorderState state) {
        Logger2.debug("CamcorderActivity", "try to set State: " + state + ", Current State: " + this.state);
        // The state before this call. The GUARD case uses it to spot a return from EMERGENCY and
        // to roll back.
        RecorderState previous = this.state;
        stateLock.lock();
        try {
            RecorderState current = this.state;
            if (current != state) {
                this.state = state;
                // States with no case here are only stored. EMERGENCY stays stored, so
                // tickChronometer keeps ticking through onCrashed's segment.
                switch (state) {
                    case EMERGENCY:
                        onCrashed();
                        break;
                    case GUARD:
                        // Coming back from EMERGENCY only relabels the state; startGuarding is
                        // not run again.
                        if (previous == RecorderState.EMERGENCY) {
                            this.state = RecorderState.GUARD;
                            break;
                        }
                        // Without a record button the state is rolled back, because startGuarding
                        // dereferences that button.
                        if (dashboardView.getButtonRecord() == null) {
                            this.state = previous;
                            break;
                        } else {
                            startGuarding();
                            break;
                        }
                    case STANDBY:
                        stopGuarding();
                        break;
                    case RESTART:
                        restartRecording();
                        // RESTART is transient: it is replaced by GUARD once restartRecording
                        // returns, which keeps the chronometer's GUARD case running.
                        this.state = RecorderState.GUARD;
                        break;
                }
            }
        } finally {
            stateLock.unlock();
        }
    }

    public void setToolbarIcon(int resId) {
        // The drawable is bounded to an iconSize square before it becomes the toolbar logo.
        Drawable circleIcon = getResources().getDrawable(resId, getTheme());
        circleIcon.setBounds(0, 0, iconSize, iconSize);
        toolbar.setLogo(circleIcon);
    }

    public void showOverlay() {
        overlayContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Callers on the main thread apply the change at once. Other threads hand it to
     * App.getInstance().post, wrapped in dispatchState.
     */
    @Override
    public synchronized void onStateChanged(final RecorderState state) {
        // thread id 1 is the main thread
        if (Thread.currentThread().getId() == 1) {
            applyState(state);
        } else {
            App.getInstance().post(() -> dispatchState(state));
        }
    }

    public void showControls() {
        // Inverse of showDashboard: it animates the dashboard and controls in only when the
        // dashboard is not visible.
        if (dashboardView.getVisibility() != View.VISIBLE) {
            ActivityHelper.animateViewIn(dashboardView, true);
            ActivityHelper.animateViewIn(controlsContainer, false);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With background recording enabled, the activity finishes and recording is handed to
     * RecordService as a foreground service. onStop calls this only when it was recording, as
     * its STANDBY has already stopped the recorder.
     */
    public void startBackgroundIfNeeded() {
        if (App.isDebug()) {
            Logger2.debug("CamcorderActivity", "startBackgroundProcessIfItNeeds()");
        }
        if (prefs.getBoolean(PrefKeys.backgroundRecordPref, false)) {
            finish();
            if (App.isDebug()) {
                Logger2.debug("CamcorderActivity", "startBackgroundProcessIfItNeeds() - try to start!");
            }
            // An explicit intent naming RecordService with a start action. The activity finishes
            // first, so recording continues in the service.
            startForegroundService(new Intent("com.draritia.garrinix.action.START_RECORD", null, App.getInstance().getContext(), RecordService.class));
        }
    }

    /**
     * Saves the requested orientation before locking the current one, so stopGuarding can restore
     * it.
     */
    @SuppressLint("WrongConstant")
    public synchronized void startGuarding() {
        if (!isActivityStarted()) {
            return;
        }
        if (App.isDebug()) {
            Logger2.debug("CamcorderActivity", "startGuarding()");
        }
        // This must come before updateOrientation, which overwrites the requested orientation.
        savedOrientation = getRequestedOrientation();
        updateOrientation();
        // With the default 300000 ms, the subtitle starts at "00:00 / 05:00".
        segmentDuration = Integer.parseInt(PrefReader.getString(PrefKeys.recordIntervalPref, "300000"));
        segmentStart = SystemClock.elapsedRealtime();
        // The button switches to a square with blue tint while guarding. stopGuarding switches it
        // back to a circle with red tint.
        dashboardView.getButtonRecord().setImageResource(R.drawable.ic_rect);
        dashboardView.getButtonRecord().setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.blue_500)));
        // applyState has already stored GUARD, so this first tick schedules the next one instead
        // of ending the chain.
        tickChronometer();
        updateTitle();
        if (menuManager != null) {
            menuManager.setGuarding(true);
        }
        // Takes the wake lock again after stopGuarding or onStop released it.
        if (keepAwake != null) {
            keepAwake.acquire();
        }
        startRecorderNow();
        Bundle bundle = new Bundle();
        bundle.putInt("recording_type", 0);
        Analytics.logEvent("start_recording", bundle);
    }

    public void showGuide(boolean forceShow) {
        // Unless forced, the guide shows only when the helper says the given key should still be
        // shown. Each item points one of four dashboard views at its text.
        GuideHelper helper = GuideHelper.getInstance();
        if (!forceShow && !helper.shouldShow("vjtmxmzoazhej")) {
            return;
        }
        ArrayList<GuideHelper.Item> items = new ArrayList<>();
        items.add(new GuideHelper.Item(R.id.buttonRecord, getString(R.string.guide_stop)));
        items.add(new GuideHelper.Item(R.id.buttonCollision, getString(R.string.guide_state)));
        items.add(new GuideHelper.Item(R.id.textSpeed, getString(R.string.guide_speed)));
        items.add(new GuideHelper.Item(R.id.barSensor, getString(R.string.guide_sensor)));
        GuideHelper.getInstance().show(this, items, "vjtmxmzoazhej");
    }

    @Override
    public void finish() {
        if (App.isDebug()) {
            Logger2.debug("CamcorderActivity", "finish State: " + state);
        }
        super.finish();
    }

    /**
     * With no recorder, one is built through startPreview(true). Otherwise the existing recorder
     * restarts its preview. Exceptions are logged, and the lock is released in the finally block.
     */
    public void startRecorderNow() {
        recorderLock.lock();
        try {
            if (recorder == null) {
                startPreview(true);
            } else {
                recorder.startPreview();
            }
        } catch (Exception e) {
            Logger2.error(e);
        } finally {
            recorderLock.unlock();
        }
    }

    @SuppressLint({"WrongConstant", "RestrictedApi"})
    public synchronized void stopGuarding() {
        if (App.isDebug()) {
            DebugLog.begin("CamcorderActivity - stopGuarding()");
            Logger2.debug("CamcorderActivity", "stopGuarding()");
        }
        if (keepAwake != null) {
            keepAwake.release();
        }
        if (savedOrientation != Integer.MIN_VALUE) {
            setRequestedOrientation(savedOrientation);
        }
        if (dashboardView == null) {
            return;
        }
        dashboardView.getButtonRecord().setImageResource(R.drawable.ic_circle);
        dashboardView.getButtonRecord().setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.red_500)));
        dashboardView.getButtonRecord().setVisibility(View.VISIBLE);
        addressView.setVisibility(View.GONE);
        setTitle(R.string.stopped);
        setToolbarIcon(R.drawable.ic_stop);
        toolbar.setSubtitle(null);
        if (menuManager != null) {
            menuManager.setGuarding(false);
        }
        stopPreview();
        // Called on the UI thread, runOnUiThread runs resumeIfNotStopped at once. From other
        // threads it posts it.
        runOnUiThread(this::resumeIfNotStopped);
        Bundle bundle = new Bundle();
        bundle.putInt("recording_type", 0);
        Analytics.logEvent("stop_recording", bundle);
        if (App.isDebug()) {
            DebugLog.end("CamcorderActivity - stopGuarding()");
        }
    }

    /**
     * Under recorderLock it closes any emergency popup. Exceptions are logged, not thrown.
     */
    public void stopPreview() {
        recorderLock.lock();
        try {
            dismissPopup();
            if (recorder != null) {
                recorder.getVideo();
            }
        } catch (Exception e) {
            Logger2.error(e);
        } finally {
            recorderLock.unlock();
        }
    }

    /**
     * An existing recorder is stopped and reused. Otherwise the factory builds one whose view
     * fills previewContainer. If the recorder is still actively recording afterwards, the method
     * returns before replacing its listener.
     */
    public void startPreview(final boolean instant) {
        if (App.isDebug()) {
            DebugLog.begin("CamcorderActivity - tryToStartPreview()");
            Logger2.debug("CamcorderActivity", "tryToStartPreview(), instant recording: " + instant);
        }
        if (recorder != null) {
            if (CamcorderRecorder.isRecording()) {
                recorder.getVideo();
            }
            recorder.stop();
        } else {
            recorder = cameraFactory.create(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            View view = recorder.getView();
            // Index 0 places the camera view beneath the other children of the container.
            previewContainer.addView(view, 0, params);
            // The id routes taps on the preview to onClick's cameraPreview case.
            view.setId(R.id.cameraPreview);
            view.setOnClickListener(this);
        }
        if (recorder != null && recorder.isRecordingActive()) {
            return;
        }
        recorder.setListener(new RecorderController.RecorderListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                // For an instant start, each recorder stop starts it again through
                // startRecorderNow.
                if (instant) {
                    startRecorderNow();
                }
            }

            @Override
            public void onProgress(int progress) {
                Logger2.warn("CamcorderActivity", "tryToStartPreview() - onError - " + progress);
            }
        });
        // A non-instant start waits, in waitForReady, until the recorder is in standby.
        if (!instant) {
            waitForReady();
        }
        if (App.isDebug()) {
            DebugLog.end("CamcorderActivity - tryToStartPreview()");
        }
    }

    /**
     * Shows the overlay and polls every 10 ms until the menu is ready and the recorder is in
     * standby, blocking the calling thread meanwhile. It gives up when the activity is finishing,
     * in which case the overlay stays up.
     */
    public void waitForReady() {
        if (isActivityStarted() && recorder != null) {
            showOverlay();
            try {
                while (!menuManager.isReady() || recorder == null || !recorder.isStandby()) {
                    if (App.isDebug())
                        Logger2.debug("CamcorderActivity", "menuManager.isReady(): " + menuManager.isReady() + ", cameraPreview: " + recorder + ", isReadyToRecording: " + recorder.isStandby());
                    if (isFinishing()) {
                        return;
                    }
                    SystemClock.sleep(10);
                }
                runOnUiThread(this::bindMenuToRecorder);
                hideOverlay();
                // The direct-start extra is cleared before GUARD is requested, so only the first
                // ready preview of this intent starts recording by itself. Other starts show the
                // guide instead.
                if (getIntent().getBooleanExtra(PrefKeys.directStartPref, false)) {
                    getIntent().putExtra(PrefKeys.directStartPref, false);
                    onStateChanged(RecorderState.GUARD);
                } else {
                    showGuide(false);
                }
            } catch (Exception e) {
                Logger2.error(e);
            }
        }
    }

    public synchronized void updateTitle() {
        // The constant-record pref (default true) picks the recording title. Otherwise the guard
        // title is used.
        setToolbarIcon(R.drawable.ic_record);
        if (PrefReader.getBoolean(PrefKeys.constantRecordPref, true)) {
            setTitle(R.string.state_recording);
        } else {
            setTitle(R.string.state_guard);
        }
    }

    /**
     * Only GUARD and EMERGENCY reschedule, so any other state ends the one-second chain. For
     * example, with segmentStart at 0, now at 301000 and a duration of 300000, the elapsed time
     * passes the duration: RESTART is requested if recording, and the subtitle reads "05:01 /
     * 05:00".
     */
    public synchronized void tickChronometer() {
        switch (state) {
            case EMERGENCY:
            case GUARD:
                long timeElapsed = SystemClock.elapsedRealtime() - segmentStart;
                if (timeElapsed > segmentDuration) {
                    Logger2.info("CamcorderActivity", "onChronometerTick() isRecording: " + isRecording() + ", isActivityStarted: " + isActivityStarted());
                    if (isRecording() && isActivityStarted()) {
                        onStateChanged(RecorderState.RESTART);
                    }
                }
                if (toolbar != null) {
                    toolbar.setSubtitle(TIME_FORMAT.format(timeElapsed) + " / " + TIME_FORMAT.format(segmentDuration));
                }
                handler.postDelayed(this::tickChronometer, 1000);
                break;
        }
    }

    /**
     * Polls the static recording flag every 50 ms. Once it clears, stopByUser runs on the UI
     * thread if the activity is still started.
     */
    public void waitForRecordingStop() {
        if (App.isDebug()) {
            Logger2.info("CamcorderActivity Preparing Thread - Start(), isActivityStarted: " + isActivityStarted());
        }
        int timeout = 0;
        while (CamcorderRecorder.isRecording()) {
            if (App.isDebug()) {
                Logger2.debug("CamcorderActivity", "AutoCamcorder.isRecording()......State: " + state);
            }
            SystemClock.sleep(50);
            timeout++;
            // kill the process once the recorder has not stopped after about 20 seconds
            if (timeout > 400) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        if (isActivityStarted()) {
            runOnUiThread(this::stopByUser);
        }
        if (App.isDebug()) {
            Logger2.info("CamcorderActivity Preparing Thread - End()");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of at least 1 (RESULT_FIRST_USER or higher) finishes the screen. RESULT_OK (-1)
        // and RESULT_CANCELED (0) do not.
        if (requestCode == 48) {
            if (resultCode >= 1) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the launch intent's "Caller Activity" extra names SplashActivity, the app is
        // restarted before the default back handling runs.
        if (!isActivityStarted()) return;
        String callerActivity = getIntent().getStringExtra("Caller Activity");
        if (callerActivity != null && callerActivity.contains(SplashActivity.class.getSimpleName())) {
            ActivityHelper.restartApp(this);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each ViewEnabler disables the tapped view for 200 ms to absorb repeated taps. The
        // preview case uses it only outside STANDBY.
        switch (view.getId()) {
            case R.id.cameraPreview:
                if (state != RecorderState.STANDBY) {
                    view.postDelayed(new ViewEnabler(view), 200);
                    if (dashboardView != null) {
                        if (dashboardView.getVisibility() == View.VISIBLE) {
                            showDashboard();
                        } else {
                            showControls();
                        }
                    }
                } else {
                    showControls();
                }
                break;
            case R.id.buttonRecord:
                view.postDelayed(new ViewEnabler(view), 200);
                // The record button toggles: STANDBY goes to GUARD, and any other state goes to
                // STANDBY. userStopped records which way it went.
                if (state == RecorderState.STANDBY) {
                    userStopped = false;
                    onStateChanged(RecorderState.GUARD);
                } else {
                    userStopped = true;
                    onStateChanged(RecorderState.STANDBY);
                }
                break;
            case R.id.buttonCollision:
                view.postDelayed(new ViewEnabler(view), 200);
                // The collision button posts a CRASH event only while guarding, and is ignored in
                // other states.
                if (state == RecorderState.GUARD) {
                    EventBus.getDefault().post(new RecorderEvent(RecorderEvent.EventType.CRASH));
                }
                break;
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        if (App.isDebug()) {
            Logger2.info("CamcorderActivity", "onCreate()");
        }
        // The rotation pref defaults to 1, landscape. Values outside 0 to 3 leave the requested
        // orientation untouched. It is set before super.onCreate.
        switch (PrefReader.getInt(PrefKeys.videoRotationPref, 1)) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        activity = this;
        super.onCreate(savedInstanceState);

        // EventBus delivers to the public onEvent methods below from here until onDestroy
        // unregisters.
        EventBus.getDefault().register(this);

        if (PrefReader.getBoolean(PrefKeys.useGpsPref, true)) {
            checkGpsEnabled();
        }
        // The menu is created once, and must exist before onCreateOptionsMenu and waitForReady use
        // it.
        if (menuManager == null) {
            menuManager = Menu.create(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menuItems) {
        menuManager.inflateOptions(menuItems);
        return true;
    }

    @Override
    public void onDestroy() {
        if (App.isDebug()) {
            Logger2.info("CamcorderActivity", "onDestroy() Current State: " + state);
        }
        // The recorder is torn down before unregistering, so the STANDBY it requests still runs
        // while events can arrive.
        destroyViews();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(RequestEvent event) {
        // Only REQUEST_STOP is handled. onStateChanged moves the change to the main thread if the
        // event arrives elsewhere.
        switch (event.getType()) {
            case REQUEST_STOP:
                userStopped = true;
                onStateChanged(RecorderState.STANDBY);
                break;
        }
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Replaces the stored intent, so later reads of the direct-start and caller extras and of
        // the action see the newest one.
        setIntent(newIntent);
        Logger2.debug("CamcorderActivity", "onNewIntent()");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu handles the item first, and the default handling runs only if the menu declines
        // it.
        return menuManager.handleItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        GuideHelper.getInstance().dismiss();
        hideOverlay();
        // The map fragment and its inflated views are removed here. initMapFragment inflates them
        // again, which onResume does only on its first branch.
        if (mapFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(mapFragment).commit();
            mapHolder.removeAllViews();
        }
        super.onPause();
    }

    /**
     * Only acts while the screen is interactive. An activity that is not the factory's current one
     * is reset to STANDBY, and its map is rebuilt. waitForRecordingStop then waits, on a
     * background thread (CamcorderActivity_), for up to about 20 s.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (App.isDebug()) {
            Logger2.debug("CamcorderActivity", "onResume() Current State: " + state);
        }
        boolean interactive = powerManager.isInteractive();
        if (interactive) {
            if (this != cameraFactory.getCurrentActivity()) {
                onStateChanged(RecorderState.STANDBY);
                initMapFragment();
                waitForRecordingStop();
            } else if (state == RecorderState.STANDBY) {
                waitForRecordingStop();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (App.isDebug()) {
            Logger2.debug("CamcorderActivity", "onStart() Current State: " + state);
        }
    }

    @Override
    public void onStop() {
        if (App.isDebug()) {
            Logger2.debug("CamcorderActivity", "onStop() Current State: " + state + ", isFinishing: " + isFinishing());
        }
        RecorderState previous = state;
        userStopped = false;
        onStateChanged(RecorderState.STANDBY);
        if (keepAwake != null) {
            keepAwake.release();
        }
        hideOverlay();
        ActivityHelper.dismissDialog(gpsDialog);
        // Recording is handed to the background only if this stop interrupted GUARD or EMERGENCY
        // and the activity is not finishing.
        if ((RecorderState.GUARD.equals(previous) || RecorderState.EMERGENCY.equals(previous)) && !isFinishing()) {
            startBackgroundIfNeeded();
        }
        super.onStop();
    }

    public void onEvent(ProgressEvent event) {
        setProgressValue(event.getProgress());
    }

    public void onEvent(CompassEvent event) {
        dashboardView.setCompassView(event.getAzimuth());
    }

    /**
     * Ignored when the activity is not started. A present address is shown in addressView. A
     * negative speed counts as no fix and shows "--" without touching the map. A negative bearing
     * leaves the compass alone. Speed 12.6 displays as 13.
     */
    public void onEvent(VideoLocationEvent event) {
        Location location = event.getLocation();
        Video video = event.getVideo();
        if (isActivityStarted()) {
            if (location.getAddress() != null) {
                if (addressView.getVisibility() != View.VISIBLE) {
                    addressView.setVisibility(View.VISIBLE);
                }
                addressView.setText(location.getAddress());
            }
            if (location.getSpeed() >= 0) {
                updateLocation(location);
                dashboardView.setSpeedView(Math.round(location.getSpeed()));
                dashboardView.setDistanceView(video.getDistance());
            } else {
                dashboardView.getTextSpeed().setText("--");
            }
            if (location.getBearing() >= 0) {
                if (App.isDebug()) {
                    Logger2.verbose("CamcorderActivity", "Orientation from GPS - " + location.getBearing());
                }
                dashboardView.setCompassView(Math.round(location.getBearing()));
            }
        }
    }

    /**
     * True while the camera is open and ready to record.
     */
    public boolean isCameraReady() {
        return recorder != null && recorder.isStandby();
    }

    /**
     * Reopens the camera, so changed camera settings apply; the menu that calls this is only
     * usable in STANDBY.
     */
    public void reloadCamera(boolean instant) {
        startPreview(instant);
    }

    /**
     * A ringing phone stops recording on this screen.
     */
    public void onIncomingCall() {
        onStateChanged(RecorderState.STANDBY);
    }

    /**
     * Disables the view as soon as it is constructed and enables it again when run, so posting it
     * with a delay blocks taps for that delay.
     */
    public class ViewEnabler implements Runnable {
        public View view;

        public ViewEnabler(View view) {
            this.view = view;
            view.setEnabled(false);
        }

        @Override
        public void run() {
            view.setEnabled(true);
        }
    }
}
