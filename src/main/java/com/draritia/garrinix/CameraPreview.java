/*
 * Shows a Camera2 preview on a TextureView and records video from the same camera device into a
 * CamcorderRecorder. Attaching to a window starts a background handler thread. setListener then
 * opens the camera once the texture exists, and onOpened reads sensor data, sizes the view and
 * creates a preview-only session. startPreview waits until isStandby holds, then replaces that
 * session with one that feeds both the preview and the recorder surface. getVideo stops the
 * recorder and may pass a quality preset to a worker thread; the device, session and request
 * builder are shared fields that the synchronized methods rebuild.
 */
package com.draritia.garrinix;

import android.annotation.SuppressLint;
import android.content.ContextWrapper;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.recorder.CamcorderRecorder;
import com.draritia.garrinix.recorder.RecorderController;
import com.draritia.garrinix.recorder.RecorderState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class CameraPreview extends PreviewBase implements RecorderController {
    /**
     * Maps a display rotation (Surface.ROTATION_*) to the recorder orientation hint for a sensor
     * mounted at 90 degrees; it is filled in the static block.
     */
    public static final SparseIntArray BACK_ORIENTATION_HINTS = new SparseIntArray();
    /**
     * The same mapping for a sensor mounted at 270 degrees.
     */
    public static final SparseIntArray FRONT_ORIENTATION_HINTS = new SparseIntArray();
    public final CameraInfoProvider cameraInfoProvider;
    /**
     * Holds the zoom level; updateRepeatingRequest applies its crop rect for the current
     * characteristics.
     */
    public final ZoomGestureController zoomController = new ZoomGestureController();
    /**
     * Set in onOpened and cleared on disconnect, error or closeCamera; most methods treat null as
     * no open camera.
     */
    public CameraDevice cameraDevice;
    public CameraCharacteristics characteristics;
    /**
     * Sensor mounting angle from the characteristics; it picks which hint table
     * getCameraOrientationHint uses.
     */
    public Integer sensorOrientation;
    /**
     * Size that CameraSettings picks from the supported sizes; it sets the texture buffer, the
     * aspect ratio and the transform, and updateTransform does nothing while it is null.
     */
    public Size previewSize;
    public CamcorderRecorder recorder;
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    public RecorderListener recorderListener;
    public RecorderState.StateListener stateHandler;
    /**
     * Builder for the current session's request; updateRepeatingRequest builds the repeating
     * request from it after each session is configured.
     */
    public CaptureRequest.Builder requestBuilder;
    /**
     * Set to true in onOpened only when a listener exists; isStandby requires it, so startPreview
     * keeps waiting until then.
     */
    public boolean isReadyToRecord;
    public Surface recordSurface;
    public Surface previewSurface;
    public OrientationHelper orientationHelper;
    public ContextWrapper context;
    /**
     * Current session, set in onConfigured of either session type and cleared by
     * closeCaptureSession.
     */
    public CameraCaptureSession captureSession;
    /**
     * Receives the open, disconnect and error events for the device that openCamera requests.
     */
    public CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice camera) {
            // With both cleared, isStandby fails and startPreview keeps retrying until a new
            // device opens.
            isReadyToRecord = false;
            cameraDevice = null;

            if (null != recorderListener) {
                recorderListener.onStart();
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Logger2.debug("Camera2PreviewImpl - onError() code: " + error);
            // The failed device is closed here, and the error code goes to the listener's
            // onProgress.
            if (camera != null)
                camera.close();
            isReadyToRecord = false;
            cameraDevice = null;
            if (null != recorderListener) {
                recorderListener.onProgress(error);
            }
        }

        @Override
        public void onOpened(CameraDevice camera) {
            if (App.isDebug()) {
                DebugLog.begin("onOpened()");
                Logger2.info("Camera2PreviewImpl", "onOpened()");
            }
            // Stored before the id check, so the field holds the device even when the method
            // returns early with a toast.
            cameraDevice = camera;
            if (camera == null || StringUtils.isEmpty(camera.getId())) {
                App.getInstance().showToast(R.string.toast_reboot);
                return;
            }
            CameraSettings camSettings = CameraSettings.getInstance(true);
            try {
                characteristics = CameraInfoProvider.getInstance().getCharacteristics(camera.getId());
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                previewSize = camSettings.pickSize(cameraInfoProvider.getSupportedSizes(camera.getId()));
                int screenOrientation = orientationHelper.getRotation();

                //noinspection SuspiciousNameCombination
                if (screenOrientation == Surface.ROTATION_0 || screenOrientation == Surface.ROTATION_180) {
                    // Portrait rotations swap the landscape preview size; for example, a 1920x1080
                    // preview gives setAspectRatio(1080, 1920).
                    setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                } else {
                    setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                }
                // Posted so the transform runs on the UI thread with the view's size at that later
                // time.
                post(this::updateTransformLater);
            } catch (Throwable e) {
                Logger2.error(e);
            }
            // Runs even when reading the characteristics failed above; createPreviewSession
            // catches and logs any failure that results.
            createPreviewSession();

            if (App.isDebug()) {
                DebugLog.end("onOpened()");
            }
            // Readiness is set only when a listener exists, so startPreview cannot proceed without
            // one.
            if (null != recorderListener) {
                recorderListener.onStop();
                isReadyToRecord = true;
            }
        }

        private void updateTransformLater() {
            updateTransform(getWidth(), getHeight());
        }
    };
    public final TextureView.SurfaceTextureListener surfaceTextureListener
            = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            if (App.isDebug()) {
                Logger2.debug("Camera2PreviewImpl", String.format(Locale.getDefault(), "onSurfaceTextureAvailable() - w: %d, h: %d", width, height));
            }
            // The texture now exists, so the camera can open; startCamera relies on this when the
            // view was not yet available.
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            if (App.isDebug()) {
                Logger2.debug("Camera2PreviewImpl", String.format(Locale.getDefault(), "onSurfaceTextureSizeChanged() - w: %d, h: %d", width, height));
            }
            // Uses the view's own size rather than the reported texture size.
            updateTransform(getWidth(), getHeight());
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the texture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };
    /**
     * Run by setListener, directly on the main thread or posted there.
     */
    public Runnable restartPreviewRunnable = CameraPreview.this::startCamera;

    public CameraPreview(ContextWrapper context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (ContextWrapper) getContext();
        // The constructor argument must implement RecorderState.StateListener, which receives
        // STANDBY on failures; otherwise construction throws.
        if (context instanceof RecorderState.StateListener) {
            this.stateHandler = (RecorderState.StateListener) context;
        } else {
            throw new RuntimeException("The context should be a StateHandler instance!");
        }
        cameraInfoProvider = new CameraInfoProvider(context);
        orientationHelper = OrientationHelper.create(context);
        // Enabled at construction; isStandby needs a non-null orientation from it.
        orientationHelper.enable();
    }

    private void startCamera() {
        if (App.isDebug()) {
            Logger2.info("Camera2PreviewImpl", "start() -- Start");
        }

        // If the texture already exists, the camera opens now; otherwise onSurfaceTextureAvailable
        // opens it later.
        if (isAvailable()) {
            openCamera();
        } else {
            setSurfaceTextureListener(surfaceTextureListener);
        }

        if (App.isDebug()) {
            Logger2.debug("Camera2PreviewImpl", "start() -- End");
        }
    }

    /**
     * Runs on a worker thread started by applyQualityAsync. It maps the recorded height to a
     * CamcorderProfile quality and skips heights other than 2160, 1080, 720 and 480 as well as
     * resolutions already flagged. It then calls setResolutionFailed with !negative and passes
     * "<height>p", the flag and the hardware level to a QualitySetter, whose result goes to the
     * preference handler. For example, quality 720 with negative false calls
     * setResolutionFailed(QUALITY_720P, true) and applies "720p".
     */
    private void saveQualityPreset(
            CameraSettings camSettings, boolean negative) {
        // Nothing is stored without a profile, a matching camera id and an open device.
        if (camSettings == null
                || camSettings.getProfile() == null
                || !PrefKeys.ResolutionSupport.isCameraIdMatched()
                || cameraDevice == null) {
            return;
        }

        try {
            int quality = camSettings.getQuality();
            // Map the video height to its resolution code.
            int resCode = -1;
            switch (quality) {
                case 2160:
                    resCode = CamcorderProfile.QUALITY_2160P;
                    break;
                case 1080:
                    resCode = CamcorderProfile.QUALITY_1080P;
                    break;
                case 720:
                    resCode = CamcorderProfile.QUALITY_720P;
                    break;
                case 480:
                    resCode = CamcorderProfile.QUALITY_480P;
                    break;
            }
            if (resCode == -1)
                return;

            // A resolution that is already flagged is left as it is.
            if (PrefKeys.ResolutionSupport.isResolutionFailed(resCode)) {
                return;
            }
            PrefKeys.ResolutionSupport.setResolutionFailed(resCode, !negative);
            QualitySetter qualitySetter = new QualitySetter(context);
            CameraCharacteristics characteristics = CameraInfoProvider.getInstance().getCharacteristics(cameraDevice.getId());
            Integer level = null;
            // The level stays null when the device does not report a hardware level.
            if (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) != null) {
                level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            }
            qualitySetter.apply(quality + "p", negative, level)
                    .send(PrefKeys.ResolutionSupport.createRecordingPreferenceHandler());
        } catch (Throwable e) {
            Logger2.error(e);
        }
    }

    /**
     * Reapplies the zoom crop region and restarts the repeating request on the current session,
     * using the background handler. It does nothing until a device, a session and a builder all
     * exist. Each session's onConfigured calls it.
     */
    public synchronized void updateRepeatingRequest() {
        if (null == cameraDevice || captureSession == null || requestBuilder == null) {
            return;
        }
        try {
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomController.getZoomRect(characteristics));
            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            // Losing camera access puts the recorder state back to STANDBY; other failures are
            // only logged.
            stateHandler.onStateChanged(RecorderState.STANDBY);
            Logger2.error(e);
        } catch (Throwable e) {
            Logger2.error(e);
        }
    }

    /**
     * Applies the stored user settings to a request builder and returns the same builder. A stored
     * value of 0 means unset, so that control keeps the template's default. It needs
     * characteristics from onOpened.
     */
    public CaptureRequest.Builder applyCaptureSettings(CaptureRequest.Builder builder) {
        // The torch is set only when the flag is on and the device reports a flash-availability
        // entry.
        if (PrefReader.getBoolean("vmffotl", false))
            if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != null)
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

        if (PrefReader.getInt("EXPOSURE", 0) != 0)
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, PrefReader.getInt("EXPOSURE", 0));

        // Stabilization is set on or off only once the preference has been stored; otherwise the
        // template default stays.
        if (PrefKeys.getPreferences().contains("qleldhtmxoqlffkdlwodltus"))
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, PrefReader.getBoolean("qleldhtmxoqlffkdlwodltus", false) ? CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON : CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);

        if (PrefReader.getInt("AWB_MODE", 0) != 0)
            builder.set(CaptureRequest.CONTROL_AWB_MODE, PrefReader.getInt("AWB_MODE", 0));

        if (PrefReader.getInt("SCENE_MODE", 0) != 0)
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, PrefReader.getInt("SCENE_MODE", 0));

        // Manual focus
        float lensDistance = PrefKeys.getPreferences().getFloat("FOCUS_DISTANCE", -1);
        // Camera2 focus distances are in diopters: the minimum focus distance is the largest value
        // and 0 means infinity. For example, a minimum of 10.0 with a stored 2.5 turns autofocus
        // off and fixes focus at 2.5. The default -1, or a stored 10.0, fails the strict check and
        // keeps continuous video autofocus.
        Float minFocusDist = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        if (lensDistance >= 0 && minFocusDist != null && minFocusDist > lensDistance) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, lensDistance);
        } else {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        }

        return builder;
    }

    @Override
    public void setListener(RecorderListener listener) {
        recorderListener = listener;
        // startCamera touches the view, so it runs on the main thread, either at once or posted
        // there.
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
            restartPreviewRunnable.run();
        else
            App.getInstance().post(restartPreviewRunnable);
    }

    /**
     * True while a recorder exists, from startPreview until getVideo or a failed session drops it.
     */
    @Override
    public boolean isPreviewing() {
        return recorder != null;
    }

    /**
     * True while a camera device is held open, whether or not a recorder runs.
     */
    @Override
    public synchronized boolean isRecordingActive() {
        return cameraDevice != null;
    }

    /**
     * @return the recorded video, or null if nothing was being recorded.
     */
    @Override
    public synchronized Video getVideo() {
        if (App.isDebug()) {
            DebugLog.begin("Camera2PreviewImpl - stopRecording()");
            Logger2.info("Camera2PreviewImpl", "stopRecording()");
        }
        Video video = null;
        // Stops and collects a video only when the global recording flag is set and this view
        // holds a recorder.
        if (CamcorderRecorder.isRecording() && recorder != null) {
            recorder.stop();
            video = recorder.getVideo();

            CameraSettings settings = recorder.getSettings();
            // The duration is the stop stamp minus the start stamp, divided by 1000; only results
            // above 30 lead to a quality preset.
            long duration = (video.getStopAt() - video.getStartAt()) / 1000;
            if (duration > 30) {
                // Files under 1,000,000 bytes send a negative=false preset, and files above the
                // expected size send negative=true. For example, duration 60, quality 1080, factor
                // 100 and bit rate 10,000,000 give a limit of 60 * 1080 * 10 = 648,000.
                if (video.getFileSize() < 1000 * 1000) {
                    applyQualityAsync(recorder.getSettings(), false);
                } else if (video.getFileSize() > duration * ((long) settings.getQuality() * settings.getBitrateFactor() / 100) * (settings.getVideoBitRate() / 1000000)) {
                    applyQualityAsync(recorder.getSettings(), true);
                }
            }
            // Dropping the recorder makes isPreviewing false, so the next startPreview creates a
            // fresh one.
            recorder = null;
        }

        if (App.isDebug()) {
            Logger2.info("Camera2PreviewImpl", "stopRecording() -> Finished");
            DebugLog.end("Camera2PreviewImpl - stopRecording()");
        }
        return video;
    }

    /**
     * True when a camera is open and the provider does not exclude its id.
     */
    public boolean isGuarding() {
        return getCamera() != null && !cameraInfoProvider.isExcluded(getCamera().getId());
    }

    /**
     * Builds a record session on the open camera. It waits until isStandby holds and replaces any
     * current session. It then prepares a new recorder with the orientation hint and targets both
     * the preview texture and the recorder surface. The recorder starts on the UI thread once the
     * session is configured.
     */
    @Override
    public synchronized void startPreview() {
        // If not ready, it retries on the UI thread every 50 ms until the camera is open and ready
        // and an orientation is known.
        if (!isStandby()) {
            if (App.isDebug())
                Logger2.info("Camera2PreviewImpl", "startRecording() - recording is not ready. isReadyToRecording - " + isReadyToRecord + ", camera: " + cameraDevice);
            postDelayed(CameraPreview.this::startPreview, 50);
            return;
        }

        try {
            // Closing clears the session field, so updateRepeatingRequest skips until the new
            // session is configured.
            closeCaptureSession();
            SurfaceTexture texture = getSurfaceTexture();

            // We configure the size of default buffer to be the size of camera preview we want
            texture.setDefaultBufferSize(previewSize.getWidth(),
                    previewSize.getHeight());

            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            requestBuilder = applyCaptureSettings(requestBuilder);
            // The zoom crop is set here only when zoomed; updateRepeatingRequest sets it again in
            // any case.
            if (zoomController.getZoomLevel() != 1f)
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomController.getZoomRect(characteristics));

            recorder = CamcorderRecorder.create(context);
            // The hint is -1 when the sensor is mounted at neither 90 nor 270 degrees.
            int orientation = getCameraOrientationHint();
            // The recorder is prepared before its surface is read below.
            recorder.prepare(this, CameraSettings.getInstance(false), orientation);
            previewSurface = new Surface(texture);
            recordSurface = recorder.getMediaRecorder().getSurface();
            requestBuilder.addTarget(previewSurface);
            requestBuilder.addTarget(recordSurface);

            // Create a CameraCaptureSession for the preview and recording surfaces.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recordSurface), new CameraCaptureSession.StateCallback() {
                // Reads the field when it runs, so a recorder cleared in the meantime is not
                // started.
                private void startRecorder() {
                    CamcorderRecorder recorder = CameraPreview.this.recorder;
                    if (recorder != null) {
                        recorder.start();
                    }
                }

                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    captureSession = cameraCaptureSession;

                    updateRepeatingRequest();
                    // A dead handler thread is only logged; the start is still posted.
                    if (!getHandler().getLooper().getThread().isAlive()) {
                        Logger2.error(new IllegalStateException("Thread is already dead."));
                    }
                    if (recorder != null) {
                        // Posted to the view's UI thread, since this callback runs on the
                        // background handler.
                        post(this::startRecorder);
                    }
                }

                @Override
                public void onConfigureFailed(
                        CameraCaptureSession cameraCaptureSession) {
                    // A failed record session sends a negative=false quality preset and, after
                    // cleanup, puts the state back to STANDBY.
                    applyQualityAsync(recorder.getSettings(), false);
                    // The prepared recorder never starts: it is released and dropped.
                    recorder.getMediaRecorder().release();
                    recorder = null;
                    App.getInstance().showToast(R.string.toast_preview_fail);
                    Logger2.info("Camera2PreviewImpl", "startRecording() - onConfigureFailed() cameraCaptureSession: " + cameraCaptureSession);
                    stateHandler.onStateChanged(RecorderState.STANDBY);
                }
            }, backgroundHandler);

            if (App.isDebug()) {
                Logger2.info("Camera2PreviewImpl", "DEVICE_ORIENTATION = " + orientationHelper.getOrientation());
            }
        } catch (FileNotFoundException e) {
            // A missing output file, or a camera or I/O failure, returns the state to STANDBY with
            // a toast; argument, state and null errors are only logged and leave the state
            // unchanged.
            App.getInstance().showToast(R.string.toast_write_fail);
            stateHandler.onStateChanged(RecorderState.STANDBY);
        } catch (CameraAccessException | IOException | UnsupportedOperationException e) {
            App.getInstance().showToast(R.string.toast_preview_fail);
            stateHandler.onStateChanged(RecorderState.STANDBY);
        } catch (IllegalArgumentException | IllegalStateException
                | NullPointerException e) {
            Logger2.error(e);
        }
        if (App.isDebug()) {
            Logger2.info("Camera2PreviewImpl", "startRecording() -> Finished");
        }
    }

    /**
     * @return true if this can start recording.
     */
    @Override
    public boolean isStandby() {
        return isReadyToRecord
                && orientationHelper.getOrientation() != null
                && cameraDevice != null
                && previewSize != null;
    }

    public CameraDevice getCamera() {
        return cameraDevice;
    }

    /**
     * Looks up the recorder orientation hint for the current display rotation. For example, a
     * sensor at 90 with ROTATION_90 gives 0, a sensor at 270 with ROTATION_0 gives 270, and any
     * other sensor angle gives -1. It needs sensorOrientation from onOpened; a null value throws
     * on unboxing.
     */
    public int getCameraOrientationHint() {
        int displayRotation = orientationHelper.getRotation();
        int orientation;
        switch (sensorOrientation) {
            case 90:
                orientation = BACK_ORIENTATION_HINTS.get(displayRotation);
                break;
            case 270:
                orientation = FRONT_ORIENTATION_HINTS.get(displayRotation);
                break;
            default:
                orientation = -1;
                break;
        }
        return orientation;
    }

    public CameraCharacteristics getCharacteristics() {
        return characteristics;
    }

    public OrientationHelper getOrientationHelper() {
        return orientationHelper;
    }

    @Override
    public CamcorderRecorder getRecorder() {
        return recorder;
    }

    @Override
    public void onAttachedToWindow() {
        // The handler thread exists before the view attaches, so session callbacks have a handler
        // once the camera opens.
        startBackgroundThread();
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters from CameraFactory, then joins the background thread.
        CameraFactory.getInstance().unregisterPreview(this);
        stopBackgroundThread();
    }

    public void closeCamera() {
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * Close failures are logged and the field is cleared anyway, so later calls see no session.
     */
    public void closeCaptureSession() {
        if (null != captureSession) {
            try {
                captureSession.close();
            } catch (Throwable e) {
                Logger2.error(e);
            }
            captureSession = null;
        }
    }

    /**
     * Maps the camera buffer onto the view for the display rotation. For 90 and 270 degrees it
     * centers the swapped buffer rect on the view, fits it, scales up to cover the view and
     * rotates by 90 * (rotation - 2): -90 for ROTATION_90 and 90 for ROTATION_270. ROTATION_180
     * only rotates by 180, and ROTATION_0 keeps the identity matrix.
     */
    public final void updateTransform(int viewWidth, int viewHeight) {
        if (null == previewSize) {
            return;
        }

        int rotation = orientationHelper.getRotation();
        Matrix matrix = new Matrix();

        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0,
                previewSize.getHeight(),
                previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(),
                    centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // A cover scale: the larger ratio fills the view and crops the rest. For example, a
            // 1920x1080 preview in a 2340x1080 view gives max(1.0, 1.21875) = 1.21875.
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        setTransform(matrix);
    }

    @Override
    public synchronized void stop() {
        if (App.isDebug()) {
            DebugLog.begin("Camera2PreviewImpl - stop()");
            Logger2.info("Camera2PreviewImpl", "stop()");
        }

        // The session is closed before the device that owns it.
        closeCaptureSession();
        closeCamera();

        if (App.isDebug()) {
            Logger2.info("Camera2PreviewImpl", "stop() -> Finished");
            DebugLog.end("Camera2PreviewImpl - stop()");
        }
    }

    public final void openCamera() {
        // Opens the camera id stored in preferences, or the provider's default id if none is
        // stored; the results arrive in cameraStateCallback.
        CameraInfoProvider.getInstance().openCamera(PrefReader.getString(PrefKeys.cameraIdPref, CameraInfoProvider.getInstance().getDefaultCameraId()), cameraStateCallback);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Starts a new thread on each call so the preset work stays off the calling thread; null
     * settings make it a no-op.
     */
    public void applyQualityAsync(CameraSettings settings, boolean isNegative) {
        new Thread(() -> saveQualityPreset(settings, isNegative)).start();
    }

    public final void startBackgroundThread() {
        // Session callbacks and repeating requests run on this thread's looper through
        // backgroundHandler.
        this.backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        this.backgroundHandler = new Handler(backgroundThread.getLooper());
        if (App.isDebug()) {
            Logger2.info("Camera2PreviewImpl", "startBackgroundThread() - backgroundThread: " + backgroundThread + ", backgroundHandler: " + backgroundHandler);
        }
    }

    /**
     * Builds a preview-only session with a TEMPLATE_PREVIEW request, and does nothing until a
     * device is open and the texture exists. onOpened calls it, and startPreview later replaces
     * this session.
     */
    public final synchronized void createPreviewSession() {
        if (null == cameraDevice || !isAvailable()) {
            return;
        }
        try {
            closeCaptureSession();
            SurfaceTexture texture = getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            // A local surface; the previewSurface field is left unchanged.
            Surface previewSurface = new Surface(texture);
            requestBuilder.addTarget(previewSurface);
            requestBuilder = applyCaptureSettings(requestBuilder);
            // Create a CameraCaptureSession for camera preview.
            cameraDevice.createCaptureSession(Collections.singletonList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            captureSession = cameraCaptureSession;
                            updateRepeatingRequest();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            // Only shows a toast; captureSession stays null, so repeating requests
                            // are skipped.
                            App.getInstance().showToast(R.string.toast_preview_fail);
                        }
                    }, backgroundHandler);

            // Zoom gestures attach once the session request is issued, even before the session is
            // configured.
            zoomController.attach(this);
        } catch (Exception e) {
            Logger2.error(e);
        }
    }

    public final void stopBackgroundThread() {
        if (App.isDebug()) {
            Logger2.info("Camera2PreviewImpl", "stopBackgroundThread() - backgroundThread: " + backgroundThread + ", backgroundHandler: " + backgroundHandler);
        }

        if (null != backgroundThread) {
            // quitSafely lets messages already queued run before the looper ends, and join waits
            // for that.
            backgroundThread.quitSafely();

            try {
                backgroundThread.join();
                // The fields are cleared only when join finishes without interruption.
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                Logger2.error(e);
            }
        }
    }

    static {
        // Display rotation to recorder hint: as rotation grows in 90-degree steps, the back table
        // counts down from 90 and the front table from 270.
        BACK_ORIENTATION_HINTS.append(Surface.ROTATION_0, 90);
        BACK_ORIENTATION_HINTS.append(Surface.ROTATION_90, 0);
        BACK_ORIENTATION_HINTS.append(Surface.ROTATION_180, 270);
        BACK_ORIENTATION_HINTS.append(Surface.ROTATION_270, 180);
        FRONT_ORIENTATION_HINTS.append(Surface.ROTATION_0, 270);
        FRONT_ORIENTATION_HINTS.append(Surface.ROTATION_90, 180);
        FRONT_ORIENTATION_HINTS.append(Surface.ROTATION_180, 90);
        FRONT_ORIENTATION_HINTS.append(Surface.ROTATION_270, 0);
    }
}
