/*
 * Records one video with Android's MediaRecorder and logs GPS data for it. The constructor builds
 * the recorder, the wake lock and the unit factors. prepare() then sets the source, encoding and
 * output for a new Video, start() takes the wake lock, hooks up GPS, broadcast and EventBus
 * listeners and begins capture, and stop() saves or deletes the video and undoes all of it. The
 * constructor and these three steps all hold the static RECORDER_LOCK, and they must run in the
 * order prepare, start, stop. Each GPS fix goes from onLocationChanged to handleLocation, which
 * converts units, adds distance to the video and stores locations on background threads.
 */
package com.draritia.garrinix.recorder;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.model.LatLng;
import com.draritia.garrinix.AddressLookupTask;
import com.draritia.garrinix.App;
import com.draritia.garrinix.BaseCamcorderActivity;
import com.draritia.garrinix.CameraSettings;
import de.greenrobot.event.EventBus;
import com.draritia.garrinix.EventCounter;
import com.draritia.garrinix.AutoConst;
import com.draritia.garrinix.GpsManager;
import com.draritia.garrinix.Logger2;
import com.draritia.garrinix.PrefKeys;
import com.draritia.garrinix.PrefReader;
import com.draritia.garrinix.R;
import com.draritia.garrinix.RecordingStats;
import com.draritia.garrinix.RecordingStoppedEvent;
import com.draritia.garrinix.VideoLocationEvent;
import com.draritia.garrinix.control.MapsFragment;
import com.draritia.garrinix.model.DaoSession;
import com.draritia.garrinix.model.LocationDao;
import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.model.VideoUriManager;
import com.draritia.garrinix.model.VideosManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class handles camera & media hardware.
 */
public class CamcorderRecorder implements MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener, Camera.ErrorCallback, GpsManager.GpsListener {
    /**
     * Static, so it is shared by every instance: a new recorder's constructor waits while another
     * instance is inside prepare, start or stop.
     */
    public static final ReentrantLock RECORDER_LOCK = new ReentrantLock();
    public Thread randomThread = new Thread(new Runnable() {
        public final Random random = new Random();

        @Override
        public void run() {
        }
    });
    /**
     * Static flag set by the first MediaRecorder or Camera error, so that error asks for RESTART
     * and later errors from any instance ask for STANDBY; nothing in this class sets it back to
     * false.
     */
    public static boolean restartRequested = false;
    public Context context;
    public GpsManager gpsManager;
    public PowerManager.WakeLock wakeLock;
    public PowerManager powerManager;
    public Video video;
    public CameraSettings settings;
    public MediaRecorder mediaRecorder;
    /**
     * Raw Android fix from the previous handleLocation call, or null before the first fix of a
     * recording because prepare clears it; it feeds distance, the speed fallback and the
     * duplicate-fix filter.
     */
    public Location lastLocation;
    /**
     * Converted model of the last processed fix, whether or not it was written to the database;
     * markAccident re-saves it as the accident spot.
     */
    public com.draritia.garrinix.model.Location lastSavedLocation;
    public boolean gpsTracking = false;
    // stop() is tried once; if that failed, later stops skip it.
    public boolean stopHandled = false;
    /**
     * Stays true unless the first stop() attempt threw; after such a failure, later stop calls
     * skip mediaRecorder.stop().
     */
    public boolean stopSucceeded = true;
    /**
     * Multiplies GPS speed in m/s; distanceFactor turns meters into miles (0.0006213712) when the
     * preference is the default "2.237", and into kilometers (0.001) for any other value.
     */
    public float speedFactor = 0f;
    public float distanceFactor = 0f;
    public RecorderController listener;
    public RecordingStats recordingStats;
    public EventCounter eventCounter;
    /**
     * Wall-clock time when the last address lookup started; it starts at 0, so the first eligible
     * fix triggers a lookup.
     */
    public long lastAddressTime;
    public BroadcastReceiver stateReceiver;
    public RecorderState.StateListener stateListener;
    /**
     * Filled by the AddressLookupTask callback and consumed, then cleared, by the next
     * handleLocation.
     */
    public String pendingAddress;
    public boolean locationPending;
    /**
     * Reads video and lastSavedLocation when it runs, not when it is posted, so the event carries
     * whatever values are current at that moment.
     */
    public Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new VideoLocationEvent(video, lastSavedLocation));
        }
    };

    /**
     * The context must implement RecorderState.StateListener because it is cast to one. A speed
     * preference that is not a number throws inside the try, is only logged, and leaves wakeLock
     * and mediaRecorder null.
     */
    public CamcorderRecorder(Context context) {
        this.context = context;
        this.gpsManager = new GpsManager(context);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (App.isDebug()) {
            Logger2.debug("AutoCamcorder", "...Create new Recorder instance");
        }
        RECORDER_LOCK.lock();
        this.stateListener = ((RecorderState.StateListener) context);
        try {
            recordingStats = new RecordingStats(context);
            eventCounter = new EventCounter(context);
            String strSpeedFactor = PrefReader.getString(PrefKeys.speedUnitPref, "2.237");
            speedFactor = Float.parseFloat(strSpeedFactor);
            // Example: "3.6" gives speedFactor 3.6 and distanceFactor 0.001, while the default
            // "2.237" gives distances in miles.
            distanceFactor = "2.237".equals(strSpeedFactor) ? 0.0006213712f : 0.001f;
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GarriNix:2");
            mediaRecorder = new MediaRecorder();

        } catch (Exception ex) {
            Logger2.error(ex);
        } finally {
            RECORDER_LOCK.unlock();
        }
    }

    public static CamcorderRecorder create(Context context) {
        return new CamcorderRecorder(context);
    }

    /**
     * Sleeps 10 ms before each check, for up to 1000 checks (about 10 s), until no RecorderEvent
     * subscriber remains, meaning every recorder registered in start() has been unregistered by
     * stop(). It returns false on timeout.
     */
    public static boolean waitUntilStopped() {
        int sleepCount = 0;
        boolean allStopped = false;
        while (sleepCount < 1000) {
            SystemClock.sleep(10);
            if (isRecording()) {
                sleepCount++;
                continue;
            }
            if (App.isDebug()) Logger2.debug("AutoCamcorder", "isRecording()......");
            allStopped = true;
            break;
        }
        return allStopped;
    }

    /**
     * Counts as recording while any object, not only this class, is subscribed to RecorderEvent on
     * the default EventBus.
     */
    public static boolean isRecording() {
        return EventBus.getDefault().hasSubscriberForEvent(RecorderEvent.class);
    }

    private void setAddress(String address) {
        pendingAddress = address;
        if (App.isDebug()) Logger2.info(pendingAddress);
    }

    public CameraSettings getSettings() {
        return settings;
    }

    public MediaRecorder getMediaRecorder() {
        return mediaRecorder;
    }

    public Video getVideo() {
        return this.video;
    }

    /**
     * Builds the model location from the fix. A raw speed above 120 m/s is replaced by the
     * previous fix's speed when there is one. The speed is then converted and rounded to one
     * decimal, and the distance is the meters from the previous fix times distanceFactor, or 0 for
     * the first fix.
     */
    public void handleLocation(Location location) {
        com.draritia.garrinix.model.Location lastLoc = new com.draritia.garrinix.model.Location();
        if (lastLocation != null && location.getSpeed() > 120.0f)
            lastLoc.setSpeed(lastLocation.getSpeed());
        else
            lastLoc.setSpeed(location.getSpeed());
        // Example: 13.4 m/s × 2.237 = 29.9758; ×10 = 299.758, which rounds to 300 and gives 30.0.
        lastLoc.setSpeed(Math.round(lastLoc.getSpeed() * speedFactor * 10) / 10.0f);
        lastLoc.setLat(location.getLatitude());
        lastLoc.setLon(location.getLongitude());
        // Uses -1 as the bearing when the fix has none.
        lastLoc.setBearing((location.hasBearing()) ? location.getBearing() : -1);
        lastLoc.setDistance((lastLocation == null) ? 0 : lastLocation.distanceTo(location) * distanceFactor);

        // Apply the pending address, if any, to this location and the video
        if (pendingAddress != null) {
            lastLoc.setAddress(pendingAddress);
            video.setAddress(pendingAddress);
            pendingAddress = null;
        }

        // try to find address if more than 2 mins passed since the last lookup
        if (lastLoc.getTime() - lastAddressTime > 120000) {
            if (lastLocation != null) {
                LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                new AddressLookupTask(context, latLng, address -> setAddress(address)).start();
                lastAddressTime = System.currentTimeMillis();
            }
        } else
            pendingAddress = null;
        if (App.isDebug()) Logger2.debug("AutoCamcorder", "GpsService>>> " + lastLoc.toStringSimple());
        // The video's start time is the key that links locations to it; deleteVideoFiles deletes
        // rows by this value.
        lastLoc.setVideoId(video.getStartAt());
        // Distance is added even when this fix is not written to the database.
        video.setDistance(video.getDistance() + lastLoc.getDistance());
        // Start coordinates are set only once, from the first fix after both are null.
        if (video.getLatStart() == null && video.getLonStart() == null) {
            video.setLatStart(location.getLatitude());
            video.setLonStart(location.getLongitude());
        }
        // A fix is always saved when it is the first one or carries an address. Otherwise it is
        // saved only if the lat and lon changes add up to more than 0.00002 degrees, or the speed
        // has just dropped to 0. Example: changes of 0.00001 and 0.000015 sum to 0.000025 and are
        // saved.
        if (lastSavedLocation == null || lastLocation == null || lastLoc.getAddress() != null) {
            saveLocationAsync(lastLoc);
        } else if (
                Math.abs(lastSavedLocation.getLat() - lastLoc.getLat()) + Math.abs(lastSavedLocation.getLon() - lastLoc.getLon()) > 0.00002
                        || (lastLoc.getSpeed() == 0 && lastSavedLocation.getSpeed() != 0)
        ) {
            saveLocationAsync(lastLoc);
        }
        // Updated even when nothing was saved, so each fix is compared with the fix just before
        // it, not with the last saved one.
        lastSavedLocation = lastLoc;
        lastLocation = location;
        App.getInstance().post(updateRunnable);
        locationPending = false;
    }

    /**
     * The count goes up on the calling thread before the insert runs, so it counts attempted
     * saves. Each location gets its own thread.
     */
    public final void saveLocationAsync(com.draritia.garrinix.model.Location location) {
        video.setLocationCount(video.getLocationCount() + 1);
        new Thread(() -> saveLocation(location)).start();
    }

    /**
     * Catches Throwable so a database failure is only logged and does not end the worker thread.
     */
    public static void saveLocation(com.draritia.garrinix.model.Location location) {
        try {
            App.getInstance().getDaoSession().getLocationDao().insert(location);
        } catch (Throwable ex) {
            Logger2.error(ex);
        }
    }

    /**
     * Sets up MediaRecorder in its required order: sources, then output format, then encoders,
     * sizes and rates, then output file, then prepare(). On any failure the recorder is reset,
     * released and set to null, and the exception is rethrown; a Video with no Uri first reports
     * STANDBY and throws FileNotFoundException.
     */
    public void prepare(RecorderController listener, CameraSettings settings, int orientationHint) throws IOException {
        if (App.isDebug()) Logger2.info("AutoCamcorder.prepare()");
        RECORDER_LOCK.lock();
        this.settings = settings;
        this.listener = listener;
        try {
            video = VideosManager.INSTANCE.getNewVideo();
            SaveVideoService.Companion.runCleanupAsync();
            if (video.getUri() == null) {
                stateListener.onStateChanged(RecorderState.STANDBY);
                throw new FileNotFoundException();
            }
            // Cleared so the new video's first fix gets distance 0 and does not reuse a speed from
            // the previous recording.
            lastLocation = null;
            // With the SURFACE source, frames must come through the recorder's input surface
            // instead of a Camera object.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            if (settings.isAudioEnabled()) {
                try {
                    // If the CAMCORDER microphone source is rejected, the code falls back to the
                    // DEFAULT audio source.
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                } catch (Exception ex) {
                    Logger2.error(ex);
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                }
            }
            // Step 3: Set output format and encoding. This is done only after Step 1 & 2.
            CamcorderProfile profile = settings.getProfile();
            if (profile != null) {
                if (settings.useProfile()) {
                    profile.duration = Integer.MAX_VALUE;
                    if (settings.isAudioEnabled()) {
                        // setProfile also sets audio encoding, which needs an audio source, so
                        // without audio the format, frame rate and codec are copied one by one. In
                        // both cases the bit rate and size from settings then override the
                        // profile's values.
                        mediaRecorder.setProfile(profile);
                    } else {
                        mediaRecorder.setOutputFormat(profile.fileFormat);
                        mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
                        mediaRecorder.setVideoEncoder(profile.videoCodec);
                    }
                    mediaRecorder.setVideoEncodingBitRate(settings.getVideoBitRate());
                    mediaRecorder.setVideoSize(settings.getVideoWidth(), settings.getVideoHeight());
                } else {
                    try {
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    } catch (Exception ex) {
                        Logger2.error(ex);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                    }
                    // A VIDEO_FPS preference of 0 or less means the profile's frame rate is used.
                    final int fps = PrefReader.getInt("VIDEO_FPS", 0);
                    if (fps > 0) {
                        mediaRecorder.setVideoFrameRate(fps);
                    } else {
                        mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
                    }
                    mediaRecorder.setVideoSize(settings.getVideoWidth(), settings.getVideoHeight());
                    mediaRecorder.setVideoEncodingBitRate(settings.getVideoBitRate());
                    mediaRecorder.setVideoEncoder(profile.videoCodec);
                    if (settings.isAudioEnabled()) {
                        mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
                        mediaRecorder.setAudioChannels(profile.audioChannels);
                        mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
                        mediaRecorder.setAudioEncoder(profile.audioCodec);
                    }
                }
            } else {
                // With no profile, the frame rate is left at the recorder's default and the
                // encoder comes from settings.
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mediaRecorder.setVideoSize(settings.getVideoWidth(), settings.getVideoHeight());
                mediaRecorder.setVideoEncodingBitRate(settings.getVideoBitRate());
                mediaRecorder.setVideoEncoder(settings.getVideoEncoder());
            }

            // Step 4: Set output file
            if (AutoConst.useMediaStore) {
                mediaRecorder.setOutputFile(
                        context.getContentResolver().openFileDescriptor(video.getUri(), "w")
                                .getFileDescriptor());
            } else {
                String path = VideoUriManager.INSTANCE.getFilePathFromUri(video.getUri());
                File outputFile = new File(path);
                mediaRecorder.setOutputFile(outputFile);
            }

            // A hint of 0 leaves the default orientation. If the hint is rejected, the user sees a
            // toast but recording setup goes on.
            if (orientationHint > 0) {
                Logger2.info("AutoCamcorder - orientationHint: " + orientationHint);
                try {
                    mediaRecorder.setOrientationHint(orientationHint);
                } catch (Exception ex) {
                    Logger2.error(ex);
                    App.getInstance().showToast("Failed to reverse the orientation. This Video might be upside down");
                }
            }
            mediaRecorder.prepare();
        } catch (Throwable ex) {
            Logger2.error(ex);
            if (mediaRecorder != null) {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            throw ex;
        } finally {
            RECORDER_LOCK.unlock();
        }
    }

    @SuppressLint("WakelockTimeout")
    public void start() {
        if (App.isDebug()) Logger2.info("AutoCamcorder.start()");
        RECORDER_LOCK.lock();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            setReceiverRegistered(true);
            setGpsTracking(true);
            recordingStats.start();
            eventCounter.start();
            mediaRecorder.setOnErrorListener(this);
            mediaRecorder.setOnInfoListener(this);
            mediaRecorder.start();
        } catch (Exception ex) {
            App.getInstance().showToast(R.string.toast_preview_fail);
            stateListener.onStateChanged(RecorderState.STANDBY);
            Logger2.error(ex);
        } finally {
            RECORDER_LOCK.unlock();
        }
    }

    /**
     * First decides whether the video is kept, then stops and releases the recorder, the wake lock
     * and the map location. The finally block always stops stats, posts the shake count, stops GPS
     * and receivers, and unregisters from EventBus. A CamcorderRecorder is single-use because its
     * MediaRecorder is released here.
     */
    public void stop() throws IllegalStateException {
        if (App.isDebug()) Logger2.info("AutoCamcorder.stop()");
        RECORDER_LOCK.lock();
        try {
            Video video = this.video;
            if (video != null) {
                // Parsed as (constant recording off AND not an accident) OR no Uri. So an ACCIDENT
                // video with a Uri is always kept, even with constant recording off.
                if (!PrefReader.getBoolean(PrefKeys.constantRecordPref, true)
                        && video.getType() != Video.Type.ACCIDENT
                        || video.getUri() == null) {
                    if (video.getUri() != null) {
                        new Thread(() -> deleteVideo(video)).start();
                    }
                } else {
                    video.setStopAt(System.currentTimeMillis());
                    // A kept video lasting 2000 ms or less is neither saved nor deleted here.
                    if (video.getDuration() > 2000) {
                        if (!saveVideo(video)) {
                            App.getInstance().showToast("Failed to save this video.");
                        }
                    }
                }
            }

            if (mediaRecorder != null) {
                // Listeners are detached first, so errors raised while stopping do not reach
                // onError and request a RESTART.
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.setPreviewDisplay(null);
                // Only the first stop() on this instance tries mediaRecorder.stop() and swallows
                // its failure.
                if (!stopHandled) {
                    try {
                        mediaRecorder.stop();
                    } catch (Exception ex) {
                        stopSucceeded = false;
                    } finally {
                        stopHandled = true;
                    }
                } else {
                    if (stopSucceeded) {
                        mediaRecorder.stop();
                    }
                }

                mediaRecorder.reset();
                mediaRecorder.release();
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            if (lastLocation != null) {
                MapsFragment.saveLastLocation(lastLocation);
            }

        } catch (Exception ex) {
            Logger2.error(ex);
        } finally {
            if (recordingStats != null) {
                recordingStats.stop();
            }
            if (eventCounter != null) {
                // The shake count is read before the counter is stopped and is sent with
                // RecordingStoppedEvent.
                int eventCount = eventCounter.getShakeCount();
                EventBus.getDefault().post(new RecordingStoppedEvent(eventCount));
                eventCounter.stop();
            }
            setGpsTracking(false);
            setReceiverRegistered(false);
            // Unregistering is what lets waitUntilStopped() see the recording as over; the lock is
            // released last.
            EventBus.getDefault().unregister(this);
            RECORDER_LOCK.unlock();
        }
    }

    /**
     * Returns false, and starts nothing, when VideosManager's map already holds a video with the
     * same start time; otherwise it hands the video to SaveVideoService.
     */
    public boolean saveVideo(Video video) {
        boolean canSaveVideo = true;
        if (VideosManager.INSTANCE.getVideoMap().containsKey(video.getStartAt())) {
            canSaveVideo = false;
        } else {
            SaveVideoService.Companion.startSave(context, video);
        }
        return canSaveVideo;
    }

    private void deleteVideo(Video video) {
        deleteVideoFiles(video);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (App.isDebug()) Logger2.debug("MediaRecorder on Error(), what: " + what + ", extra: " + extra);
        if (!restartRequested) {
            stateListener.onStateChanged(RecorderState.RESTART);
            restartRequested = true;
        } else {
            stateListener.onStateChanged(RecorderState.STANDBY);
        }
    }

    @Override
    public void onError(int error, android.hardware.Camera camera) {
        App.getInstance().showToast(R.string.toast_preview_fail);
        String message = "onError from Camera. Error code: " + error;
        if (App.isDebug()) Logger2.debug(message);
        Logger2.error(new RuntimeException(message));
        if (!restartRequested) {
            stateListener.onStateChanged(RecorderState.RESTART);
            restartRequested = true;
        } else {
            stateListener.onStateChanged(RecorderState.STANDBY);
        }
    }

    // from MediaRecorder.OnInfoListener
    @Override
    public void onInfo(MediaRecorder mediaRecorder, int infoType, int extra) {
        // Reaching the recorder's maximum duration or file size ends in STANDBY with a toast.
        if (infoType == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                infoType == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stateListener.onStateChanged(RecorderState.STANDBY);
            App.getInstance().showToast(R.string.video_reach_size_limit);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix's time is replaced with the wall clock, so the 5-second check compares arrival
        // times.
        location.setTime(System.currentTimeMillis());
        // Skip an unchanged, stationary fix that arrives within 5 seconds of the last one.
        if (lastLocation == null || lastLocation.getLatitude() != location.getLatitude() ||
                lastLocation.getLongitude() != location.getLongitude() || lastLocation.getSpeed() != 0 ||
                location.getSpeed() != 0 || location.getTime() - lastLocation.getTime() >= 5 * 1000) {
            // Example: the same stationary coordinates 3 s after the last fix are dropped; 6 s
            // after, they are processed.
            handleLocation(location);
            if (!location.hasBearing()) {
                recordingStats.stop();
            }
        }
    }

    /**
     * EventBus calls this only between start() and stop(), while this object is registered; it
     * uses the video set by prepare().
     */
    public void onEvent(RecorderEvent event) {
        if (App.isDebug()) Logger2.debug("AutoCamcorder", "onEvent() - " + event.getType());
        switch (event.getType()) {
            case REQUEST_ARCHIVE:
                video.setIsKept(true);
                App.getInstance().showToast(R.string.toast_archive);
                break;
            case CRASH:
                markAccident();
                stateListener.onStateChanged(RecorderState.EMERGENCY);
                break;
        }
    }

    /**
     * Runs on a background thread from stop(). It deletes every location row keyed by the video's
     * start time, clears the DAO session so cached copies of the deleted rows go away, then
     * deletes the video's content Uri.
     */
    public void deleteVideoFiles(Video video) {
        DaoSession daoSession = App.getInstance().getDaoSession();
        daoSession.getLocationDao().queryBuilder()
                .where(LocationDao.Properties.VideoId.eq(video.getStartAt()))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        daoSession.clear();
        context.getContentResolver().delete(video.getUri(), null, null);
    }

    /**
     * The gpsTracking flag makes repeated calls with the same value do nothing, so the listener is
     * never added or removed twice.
     */
    public synchronized void setGpsTracking(boolean enable) {
        if (this.context == null)
            return;
        if (enable && !gpsTracking) {
            if (App.isDebug()) Logger2.info("setGpsService() start!");
            this.gpsManager.addListener("AutoCamcorder", this);
            gpsTracking = enable;
        } else if (!enable && gpsTracking) {
            if (App.isDebug()) Logger2.info("setGpsService() stop.");
            this.gpsManager.removeListener("AutoCamcorder");
            gpsTracking = enable;
        }
    }

    /**
     * One receiver is registered three times: phone state with priority 100, shutdown and
     * QUICKBOOT_POWEROFF. A single unregisterReceiver removes all three registrations, and the
     * field is cleared even if that call throws.
     */
    public synchronized void setReceiverRegistered(boolean enable) {
        if (enable) {
            if (stateReceiver == null) {
                stateReceiver = new StateReceiver();
                IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                filter.setPriority(100);
                context.registerReceiver(stateReceiver, filter);
                context.registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
                context.registerReceiver(stateReceiver, new IntentFilter("android.intent.action.QUICKBOOT_POWEROFF"));
            }
        } else {
            if (stateReceiver != null) {
                try {
                    context.unregisterReceiver(stateReceiver);
                } catch (Throwable ex) {
                    Logger2.error(ex);
                }
                stateReceiver = null;
            }
        }
    }

    /**
     * Only the first call per video has an effect. The ACCIDENT type also makes stop() keep the
     * video. The last saved location is re-stamped with the current time and written on the
     * calling thread with insertOrReplace.
     */
    public void markAccident() {
        if (video != null && video.getType() != Video.Type.ACCIDENT) {
            video.setType(Video.Type.ACCIDENT);
            App.getInstance().showToast(R.string.toast_force_recording);
            if (lastSavedLocation != null) {
                lastSavedLocation.setTime(System.currentTimeMillis());
                lastSavedLocation.setType(Video.Type.ACCIDENT);
                try {
                    App.getInstance().getDaoSession().getLocationDao().insertOrReplace(lastSavedLocation);
                } catch (Throwable ex) {
                    Logger2.error(ex);
                }
            }
        }
    }

    /**
     * A ringing phone state is passed to the activity when the context is a BaseCamcorderActivity,
     * and other phone states are ignored. Shutdown and quick power-off broadcasts report STANDBY.
     */
    public class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((TelephonyManager.ACTION_PHONE_STATE_CHANGED).equals(intent.getAction())) {
                String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    if (CamcorderRecorder.this.context instanceof BaseCamcorderActivity) {
                        ((BaseCamcorderActivity) CamcorderRecorder.this.context).onIncomingCall();
                    }
                }
            } else {
                stateListener.onStateChanged(RecorderState.STANDBY);
            }
        }
    }
}
