package com.draritia.garrinix;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The device's cameras through camera2's CameraManager, and what the recording-preferences server
 * knows about this device model. Cameras that cannot give colour video (no BACKWARD_COMPATIBLE
 * capability, e.g. depth sensors) are excluded and not listed.
 */
public class CameraInfoProvider {
    /** Base URL of the recording-preferences server; the SERVER_URL setting replaces it. */
    public static final String SERVER_URL = "https://api.example/";
    private static CameraInfoProvider instance;
    /** The camera opened last, shared by all instances. */
    private static String openedCameraId;

    private final Context context;
    private final CameraManager cameraManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CameraInfoProvider(Context context) {
        this.context = context.getApplicationContext();
        cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
    }

    public static synchronized CameraInfoProvider getInstance() {
        if (instance == null) {
            instance = new CameraInfoProvider(App.getInstance().getContext());
        }
        return instance;
    }

    static PreferencesApi createPreferencesApi() {
        return new Retrofit.Builder()
                .baseUrl(PrefKeys.getServerUrl(SERVER_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PreferencesApi.class);
    }

    /**
     * Throws IllegalArgumentException for an unknown id.
     */
    public CameraCharacteristics getCharacteristics(String cameraId) {
        try {
            return cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The sizes the camera can stream to a SurfaceTexture (the preview).
     */
    public Size[] getSupportedSizes(String cameraId) {
        StreamConfigurationMap map = getCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        return map == null ? new Size[0] : map.getOutputSizes(SurfaceTexture.class);
    }

    public boolean isExcluded(String cameraId) {
        int[] capabilities = getCharacteristics(cameraId).get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities == null) {
            return false;
        }
        for (int capability : capabilities) {
            if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the camera; the callback runs on the main thread. A camera that cannot be opened
     * (no permission, disabled, unknown id) is reported through callback.onError with no device.
     */
    public void openCamera(String cameraId, CameraDevice.StateCallback callback) {
        openedCameraId = cameraId;
        try {
            cameraManager.openCamera(cameraId, callback, handler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Logger2.error(e);
            handler.post(() -> callback.onError(null, CameraDevice.StateCallback.ERROR_CAMERA_DISABLED));
        }
    }

    /**
     * The ids of the usable cameras, as CameraManager lists them.
     */
    public List<String> getCameraIds() {
        List<String> ids = new ArrayList<>();
        try {
            for (String id : cameraManager.getCameraIdList()) {
                if (!isExcluded(id)) {
                    ids.add(id);
                }
            }
        } catch (CameraAccessException e) {
            Logger2.error(e);
        }
        return ids;
    }

    public int getCameraCount() {
        return getCameraIds().size();
    }

    /**
     * The first back camera; without one the first usable camera, and "0" when there is none.
     */
    public String getDefaultCameraId() {
        List<String> ids = getCameraIds();
        for (String id : ids) {
            Integer facing = getCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        return ids.isEmpty() ? "0" : ids.get(0);
    }

    /**
     * The camera in use: the one opened last, or the default one before any was opened.
     */
    public String getCameraId() {
        String cameraId = openedCameraId;
        return cameraId != null ? cameraId : getDefaultCameraId();
    }

    /**
     * E.g. "Back camera (0)".
     */
    public String getCameraName(String cameraId) {
        Integer facing = getCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
        int name;
        if (facing == null) {
            name = R.string.camera_external;
        } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
            name = R.string.camera_back;
        } else if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            name = R.string.camera_front;
        } else {
            name = R.string.camera_external;
        }
        return context.getString(name) + " (" + cameraId + ")";
    }

    /**
     * Asks the server which resolutions worked on this device model and build; the answer goes
     * to the callback on the main thread.
     */
    public void fetchRecordingPreferences(Callback<RecordingPreference> callback) {
        createPreferencesApi()
                .fetchPreferences(Build.MODEL, String.valueOf(Build.VERSION.SDK_INT), Build.ID)
                .enqueue(callback);
    }
}
