/*
 * Static access layer over PrefReader's SharedPreferences. It holds key names read from string
 * resources, plus groups of helpers for storage paths, upload visibility, account and trial state,
 * and per-resolution recording failure flags. The first call to getPreferences runs
 * migratePreferences under the class lock before handing out the store, so accessors that go
 * through it see migrated values. Migration records a first-run start time under "vjtmxmalffltm",
 * and PermissionChecker measures the seven-day trial from it. Migration also starts a background
 * thread that asks a camera info provider for supported resolutions and writes ResolutionSupport's
 * failure flags from the answer.
 */
package com.draritia.garrinix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.CamcorderProfile;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.draritia.garrinix.model.UserType;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("WeakerAccess")
public class PrefKeys extends PrefReader {
    /**
     * Each key name is looked up through getResourceString during class initialization, so the App
     * instance must already provide a context before PrefKeys is first touched.
     */
    public static final String cameraIdPref = getResourceString(R.string.PRF_CAMERA_ID);
    public static final String googleAccountPref = getResourceString(R.string.PRF_GOOGLE_ACCOUNT);
    public static final String autoUploadPref = getResourceString(R.string.PRF_AUTO_UPLOAD);
    public static final String uploadWifiPref = getResourceString(R.string.PRF_UPLOAD_WIFI);
    public static final String uploadChargingPref = getResourceString(R.string.PRF_UPLOAD_CHARGING);
    public static final String selectiveUploadPref = getResourceString(R.string.PRF_SELECTIVE_UPLOAD);
    public static final String uploadPrivacyPref = getResourceString(R.string.PRF_UPLOAD_PRIVACY);
    public static final String deleteAfterUploadPref = getResourceString(R.string.PRF_DELETE_AFTER_UPLOAD);
    public static final String videoStorageLimitPref = getResourceString(R.string.PRF_VIDEO_STORAGE_LIMIT);
    public static final String videoStoragePref = getResourceString(R.string.PRF_VIDEO_STORAGE);
    public static final String backgroundRecordPref = getResourceString(R.string.PRF_BACKGROUND_RECORD);
    public static final String multitaskingAppPref = getResourceString(R.string.PRF_MULTITASKING_APP);
    public static final String autoStartPref = getResourceString(R.string.PRF_AUTO_START);
    public static final String autoStopPref = getResourceString(R.string.PRF_AUTO_STOP);
    public static final String videoRotationPref = getResourceString(R.string.PRF_VIDEO_ROTATION);
    public static final String smartSensorPref = getResourceString(R.string.PRF_SMART_SENSOR);
    public static final String sensorThresholdPref = getResourceString(R.string.PRF_SENSOR_THRESHOLD);
    public static final String useGpsPref = getResourceString(R.string.PRF_USE_GPS);
    public static final String directStartPref = getResourceString(R.string.PRF_DIRECT_START);
    public static final String speedUnitPref = getResourceString(R.string.PRF_SPEED_UNIT);
    public static final String fullBrightPref = getResourceString(R.string.PRF_FULL_BRIGHT);
    public static final String ledBlinkingPref = getResourceString(R.string.PRF_LED_BLINKING);
    public static final String showPreviewPref = getResourceString(R.string.PRF_SHOW_PREVIEW);
    public static final String constantRecordPref = getResourceString(R.string.PRF_CONSTANT_RECORD);
    public static final String autoArchivePref = getResourceString(R.string.PRF_AUTO_ARCHIVE);
    public static final String recordIntervalPref = getResourceString(R.string.PRF_RECORD_INTV);
    public static final String emergencyIntervalPref = getResourceString(R.string.PRF_EMERGENCY_INTV);
    public static final String reportPref = getResourceString(R.string.PRF_REPORT);
    public static final String callNumberPref = getResourceString(R.string.PRF_CALL_NUMBER);
    public static final String directCallPref = getResourceString(R.string.PRF_DIRECT_CALL);
    /**
     * Filled lazily by getPreferenceKeys.
     */
    public static ArrayList<String> preferenceKeys = new ArrayList<>();

    public static AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Goes through getPreferences, so an edit started here always follows the migration.
     */
    public static Editor edit2() {
        return getPreferences().edit();
    }

    public static synchronized SharedPreferences getPreferences() {
        // The flag is set before migrating, so within one process getPreferences starts the
        // migration only on its first call, even if that migration fails.
        if (!initialized.get()) {
            initialized.set(true);
            migratePreferences();
        }
        return PrefReader.getPreferences();
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void migratePreferences() {
        Context context = App.getInstance().getContext();

        try {
            // "qjwjs" holds the versionCode of the last completed migration; Integer.MIN_VALUE
            // marks a store that has never been migrated, such as a first launch or a wiped store.
            int prevVersion = PrefReader.getInt("qjwjs", Integer.MIN_VALUE);
            int currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            SharedPreferences pref = PrefReader.getPreferences();
            // The start time is written only when absent, so later launches keep the original
            // value that the trial logic measures from.
            if (!pref.contains("vjtmxmalffltm")) {
                Editor editor = pref.edit();
                editor.putLong("vjtmxmalffltm", System.currentTimeMillis());
                editor.apply();
            }

            // Runs only when the installed versionCode is higher than the stored one. For example,
            // stored 4100 and installed 4200 runs it, and the threshold step below also applies
            // because 4100 < 4189.
            if (currentVersion > prevVersion) {
                startPrefSync();

                Editor editor = pref.edit();

                // Only on a fresh install: AUTO_QUALITY starts off when QUALITY_HIGH is unavailable.
                if (prevVersion == Integer.MIN_VALUE && CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH) == null) {
                    editor.putBoolean("AUTO_QUALITY", false);
                }

                // A fresh install also passes this check because Integer.MIN_VALUE < 4189.
                // Thresholds above 100 are divided by 100, so 2500 becomes 25. Values of 100 or
                // less are kept, and a missing value falls back to 20 and writes nothing.
                if (prevVersion < 4189) {
                    int threshold = pref.getInt(sensorThresholdPref, 20);
                    if (threshold > 100) {
                        editor.putInt(sensorThresholdPref, threshold / 100);
                    }
                }

                // Older versions stored these sets as one joined string.
                for (String key : new String[]{autoStartPref, autoStopPref}) {
                    try {
                        // Reading the key as a set throws ClassCastException when it holds a
                        // single String. That String is split on the separator literal into a
                        // HashSet, which drops repeated entries. A missing key writes nothing.
                        pref.getStringSet(key, null);
                    } catch (ClassCastException e) {
                        String string = pref.getString(key, null);
                        if (string != null) {
                            HashSet<String> set = new HashSet<>(Arrays.asList(string.split("OV=I=XseparatorX=I=VO")));
                            editor.putStringSet(key, set);
                        }
                    }
                }


                // The version is stored in the same editor as the migrated values and written with
                // a synchronous commit, so all of them land together.
                editor.putInt("qjwjs", currentVersion).commit();
            }
        } catch (ClassCastException e) {
            Logger2.error(e);
            PrefReader.getPreferences().edit().clear().commit();
        } catch (Throwable e) {
            // Any other failure is only logged. The version is then not stored, so the next
            // process start tries the migration again.
            Logger2.error(e);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static String getResourceString(@StringRes int resId) {
        return App.getInstance().getContext().getString(resId);
    }

    public static ArrayList<String> getPreferenceKeys() {
        // Built once, on the first call that finds the list empty; every caller receives the same
        // shared list object.
        if (preferenceKeys.isEmpty()) {
            Collections.addAll(
                    preferenceKeys,
                    "AUTO_QUALITY",
                    "AUDIO",
                    videoRotationPref,
                    "VIDEO_BITRATE",
                    "VIDEO_FPS",
                    "VIDEO_ENCODER",
                    "BLUETOOTH_DEVICES",
                    autoUploadPref,
                    selectiveUploadPref,
                    uploadPrivacyPref,
                    deleteAfterUploadPref,
                    videoStorageLimitPref,
                    videoStoragePref,
                    backgroundRecordPref,
                    autoStartPref,
                    autoStopPref,
                    videoRotationPref,
                    smartSensorPref,
                    useGpsPref,
                    directStartPref,
                    showPreviewPref,
                    constantRecordPref,
                    autoArchivePref,
                    recordIntervalPref,
                    "OVERLAY_PERMISSION",
                    "IGNORE_BATTERY_OPTIMIZATIONS",
                    cameraIdPref,
                    "BACKGROUND_NEEDS_SCREEN_ON",

                    "res480pFailed",
                    "res720pFailed",
                    "res1080pFailed",
                    "res2160pFailed"
            );
            Collections.addAll(
                    preferenceKeys,
                    "ZOOM_V2",
                    "FOCUS_DISTANCE"
            );
        }
        return preferenceKeys;
    }

    /**
     * Base URL of one of the app's servers: the "SERVER_URL" setting, when set, replaces them all
     * (the tests and the start point it at the stand-in server of stubs/).
     */
    public static String getServerUrl(String defaultUrl) {
        return PrefReader.getString("SERVER_URL", defaultUrl);
    }

    public static File getStorageDir() {
        Context context = App.getInstance().getContext();
        // The stored value is matched as a case-insensitive substring of each app storage path.
        // The first match wins, otherwise the primary external directory is returned. A volume
        // that is not mounted has a null entry, which is skipped.
        String storagePref = PrefReader.getString(videoStoragePref, FeatureFlags.Storage.getDefaultVolume());
        for (File file : context.getExternalFilesDirs(null)) {
            if (file == null) {
                continue;
            }
            String path = file.getAbsolutePath();
            if (path.toLowerCase().contains(storagePref.toLowerCase())) {
                return file;
            }
        }
        return context.getExternalFilesDir(null);
    }

    public static File getSdCardDir() throws FileNotFoundException {
        File firstVolDir = getStorageDir();
        // The path is cut at its first "Android". For example,
        // "/storage/ABCD-1234/Android/data/pkg/files" gives the volume root "/storage/ABCD-1234/".
        if (firstVolDir.getAbsolutePath().contains("Android")) {
            String[] paths = firstVolDir.getAbsolutePath().split("Android");
            File sdCardDir = new File(paths[0]);
            // The volume root is used only if it is writable or the feature flag skips the check;
            // otherwise the app directory itself is returned.
            if (sdCardDir.canWrite() || FeatureFlags.Storage.skipsWriteCheck()) {
                return sdCardDir;
            }
            return firstVolDir;
        } else {
            // A storage path without "Android" falls back to the fixed primary-storage path.
            return new File("/storage/emulated/0");
        }
    }

    public static class VisibilityPrefs {
        public static UploadInfo.Visibility getStoredVisibility() {
            try {
                // An unset preference is read as "public".
                return UploadInfo.Visibility.Companion.fromValue(PrefReader.getString(uploadPrivacyPref, "public"));
            } catch (IllegalArgumentException e) {
                // A stored value that fromValue rejects is removed, so later reads get the default
                // instead of failing again.
                PrefKeys.edit2().remove(uploadPrivacyPref).apply();
                return UploadInfo.Visibility.PUBLIC;
            }
        }
    }

    public static class PermissionChecker {
        public static boolean canUsePro(@NonNull Context context) {
            // The DebugLog markers around getUserType are written only in debug builds.
            if (App.isDebug()) {
                DebugLog.begin("AutoPreferences-canUsePro");
            }
            UserType userType = getUserType(context);
            if (App.isDebug()) {
                DebugLog.end("AutoPreferences-canUsePro");
            }
            // Trial, pro and dev users may use pro features; every other user type may not.
            switch (userType) {
                case TRIAL:
                case PRO:
                case DEV:
                    return true;
                default:
                    return false;
            }
        }

        @Nullable
        public static String getGoogleAccount() {
            return PrefKeys.getPreferences().getString(PrefKeys.googleAccountPref, null);
        }

        public static long getTrialRemainingMillis() {
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which fits in int before widening to long.
            long time7Days = 7 * 24 * 60 * 60 * 1000;
            // A missing start time defaults to now, giving zero elapsed time and a full week. A
            // start eight days ago gives a negative difference, which is clamped to 0.
            long diff = time7Days - (System.currentTimeMillis() - PrefKeys.getPreferences().getLong("vjtmxmalffltm", System.currentTimeMillis()));
            return diff < 0 ? 0 : diff;
        }

        @NonNull
        public static UserType getUserType(@NonNull Context context) {
            // The checks run in order: a started trial, then an active invite, then the plain pro
            // flag. Pro wins inside each branch.
            if (isTrialStarted()) {
                if (isProEnabled()) {
                    // Becoming pro during a trial clears the trial flag, so later calls skip this
                    // branch and land in the final one.
                    PrefKeys.getPreferences().edit().putBoolean("xmfkdldjf", false).apply();
                    return UserType.PRO;
                } else {
                    long start = PrefKeys.getPreferences().getLong("vjtmxmalffltm", System.currentTimeMillis());
                    long diff = System.currentTimeMillis() - start;
                    long time7Days = 7 * 24 * 60 * 60 * 1000;
                    // Only strictly more than seven days ends the trial; exactly 604,800,000 ms
                    // elapsed still returns TRIAL.
                    if (diff > time7Days) {
                        // An expired trial clears the trial flag and the listed settings as a side
                        // effect of merely asking for the user type.
                        clearUserState();

                        // Only an Activity context is finished, with RESULT_FIRST_USER; other
                        // contexts just receive FREE.
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            activity.setResult(Activity.RESULT_FIRST_USER);
                            activity.finish();
                        }

                        return UserType.FREE;
                    } else {
                        return UserType.TRIAL;
                    }
                }
            } else if (InviteManager.getInstance().isInviteActive()) {
                if (isProEnabled()) {
                    return UserType.PRO;
                } else {
                    return UserType.TRIAL;
                }
            } else {
                if (isProEnabled()) {
                    return UserType.PRO;
                } else {
                    return UserType.FREE;
                }
            }
        }

        /**
         * Synchronized on PermissionChecker together with setProEnabled, so a read never
         * interleaves with a write made through that method.
         */
        public static synchronized boolean isProEnabled() {
            return PrefKeys.getPreferences().getBoolean("dlwmvmfhdbwj", false);
        }

        public static boolean hasGoogleAccount() {
            return getGoogleAccount() != null;
        }

        public static boolean isTrialStarted() {
            // Both the trial flag and the start time must exist; a wipe that drops either one ends
            // trial status.
            return PrefReader.getBoolean("xmfkdldjf", false)
                    && PrefKeys.getPreferences().contains("vjtmxmalffltm");
        }

        @SuppressLint("CommitPrefEdits")
        public static boolean clearUserState() {
            // Written with a synchronous commit. The returned value is the commit result, and
            // SetupManager.reset runs after the write whatever that result is.
            boolean editResult = PrefKeys.getPreferences().edit()
                    .putBoolean(backgroundRecordPref, false)
                    .putBoolean("xmfkdldjf", false)
                    .remove("vmffotl")
                    .remove("FOCUS_DISTANCE")
                    .remove("EXPOSURE")
                    .remove(videoStoragePref)
                    .remove(autoStartPref)
                    .remove(cameraIdPref)
                    .remove(autoStopPref)
                    .remove(multitaskingAppPref)
                    .commit();
            SetupManager.reset();
            return editResult;
        }

        @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
        public static synchronized void setProEnabled(boolean enable) {
            // Both branches commit synchronously. Disabling removes the key rather than writing
            // false, and isProEnabled reads a missing key as false.
            if (enable) {
                PrefKeys.getPreferences().edit()
                        .putBoolean("dlwmvmfhdbwj", true).commit();
            } else {
                PrefKeys.getPreferences().edit()
                        .remove("dlwmvmfhdbwj").commit();
            }
        }

        public static void setGoogleAccount(@Nullable String account) {
            // Passing null to SharedPreferences putString removes the key, after which
            // hasGoogleAccount returns false.
            PrefKeys.getPreferences().edit()
                    .putString(PrefKeys.googleAccountPref, account)
                    .apply();
        }
    }

    public static void startPrefSync() {
        // Each call starts a new thread, so the provider query never blocks the caller; concurrent
        // calls are not merged.
        new Thread(ResolutionSupport::syncRecordingPreferences).start();
    }

    /**
     * Clears all preferences except the stored start time, then runs the migration again.
     */
    @SuppressLint("ApplySharedPref")
    public static boolean resetPreferences() {
        // A missing start time is kept as 0.
        long savedTime = getPreferences().getLong("vjtmxmalffltm", 0L);
        // SharedPreferences applies clear before the puts of the same editor, so the start time
        // and SHOULD_SHOW_LOGIN survive the wipe.
        boolean editResult = getPreferences().edit()
                .clear()
                .putLong("vjtmxmalffltm", savedTime)
                .putBoolean("SHOULD_SHOW_LOGIN", false)
                .commit();
        // "qjwjs" was cleared, so prevVersion reads Integer.MIN_VALUE and the migration runs the
        // first-install path again, including a new sync thread.
        migratePreferences();
        return editResult;
    }

    public static class ResolutionSupport {
        public static void syncRecordingPreferences() {
            try {
                // Any exception while creating the provider or sending the request is logged and
                // otherwise ignored.
                CameraInfoProviderHolder cameraInfoProviderHolder = new CameraInfoProviderHolder(App.getInstance().getContext());
                cameraInfoProviderHolder.getProvider().fetchRecordingPreferences(createRecordingPreferenceHandler());
            } catch (Exception e) {
                Logger2.error(e);
            }
        }

        public static void resetResolutionFailures() {
            // Only 480p, 720p and 1080p are considered here; the 2160p flag is never reset by this
            // method.
            List<Integer> resolutions = Arrays.asList(CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P);
            for (Integer resolution : resolutions) {
                // Returns at the first resolution that is not flagged, so the reset happens only
                // when all three are flagged.
                if (!isResolutionFailed(resolution)) {
                    return;
                }
            }

            // Clearing 480p first makes the nested resetResolutionFailures call inside
            // setResolutionFailed return early, because 480p is then no longer flagged, which ends
            // the recursion.
            for (Integer resolution : resolutions) {
                setResolutionFailed(resolution, false);
            }
        }

        public static int getRecordIntervalMillis() {
            // Intervals are stored as strings; the default of 300000 ms is five minutes, and a
            // non-numeric value makes parseInt throw NumberFormatException.
            String intervalOption = PrefReader.getString(recordIntervalPref, "300000");
            return Integer.parseInt(intervalOption);
        }

        public static int getEmergencyIntervalMillis() {
            // The default of 60000 ms is one minute.
            String intervalOption = PrefReader.getString(emergencyIntervalPref, "60000");
            return Integer.parseInt(intervalOption);
        }

        @NonNull
        public static Callback<RecordingPreference> createRecordingPreferenceHandler() {
            return new Callback<RecordingPreference>() {
                @Override
                public void onResponse(Call<RecordingPreference> call, Response<RecordingPreference> response) {
                    // Only an HTTP 200 response updates any flag; other codes are logged as
                    // warnings and leave the flags as they were.
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            HashMap<String, Boolean> optionMap = null;
                            if (response.body() != null) {
                                optionMap = response.body().getResolutionMap();
                            }
                            // A 200 response with no body, or with no resolution map, changes
                            // nothing.
                            if (optionMap == null) {
                                break;
                            }
                            if (optionMap.containsKey("480p")) {
                                // Boolean.FALSE.equals is true only for an explicit false. For
                                // example, {"720p": false} flags 720p as failed, while true or
                                // null clears the flag. A missing key leaves that resolution
                                // untouched.
                                setResolutionFailed(CamcorderProfile.QUALITY_480P, Boolean.FALSE.equals(optionMap.get("480p")));
                            }
                            if (optionMap.containsKey("720p")) {
                                setResolutionFailed(CamcorderProfile.QUALITY_720P, Boolean.FALSE.equals(optionMap.get("720p")));
                            }
                            if (optionMap.containsKey("1080p")) {
                                setResolutionFailed(CamcorderProfile.QUALITY_1080P, Boolean.FALSE.equals(optionMap.get("1080p")));
                            }
                            if (optionMap.containsKey("2160p")) {
                                setResolutionFailed(CamcorderProfile.QUALITY_2160P, Boolean.FALSE.equals(optionMap.get("2160p")));
                            }
                            break;
                        default:
                            Logger2.warn("AutoPreferences", "getRecordingPreferenceHandler.onFail() - " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<RecordingPreference> call, Throwable throwable) {
                    // Transport failures are logged only in debug builds and change no flags.
                    if (App.isDebug()) {
                        Logger2.error(throwable, "getRecordingPreferenceHandler.onFail()");
                    }
                }
            };
        }

        public static boolean isResolutionFailed(int resolutionCode) {
            String key;
            switch (resolutionCode) {
                case CamcorderProfile.QUALITY_480P:
                    key = "res480pFailed";
                    break;
                case CamcorderProfile.QUALITY_720P:
                    key = "res720pFailed";
                    break;
                case CamcorderProfile.QUALITY_1080P:
                    key = "res1080pFailed";
                    break;
                case CamcorderProfile.QUALITY_2160P:
                    key = "res2160pFailed";
                    break;
                default:
                    // Any other resolution code is reported as failed.
                    return true;
            }
            return getFailedFlag(key);
        }

        public static boolean getFailedFlag(String key) {
            // The stored key gets " - " plus Build.ID appended. Flags written under one OS build
            // are therefore not seen after Build.ID changes, and the names in getPreferenceKeys
            // are the names without this suffix.
            return PrefKeys.getPreferences().getBoolean(key + " - " + Build.ID, false);
        }

        public static boolean isCameraIdMatched() {
            // When no camera id is stored, the default is the current id, so the check passes.
            String storedId = PrefReader.getString(cameraIdPref, CameraInfoProvider.getInstance().getCameraId());
            String currentId = CameraInfoProvider.getInstance().getCameraId();
            return storedId.equals(currentId);
        }

        public static void setResolutionFailed(int resolutionCode, boolean hasError) {
            String key;
            switch (resolutionCode) {
                case CamcorderProfile.QUALITY_480P:
                    key = "res480pFailed";
                    break;
                case CamcorderProfile.QUALITY_720P:
                    key = "res720pFailed";
                    break;
                case CamcorderProfile.QUALITY_1080P:
                    key = "res1080pFailed";
                    break;
                case CamcorderProfile.QUALITY_2160P:
                    key = "res2160pFailed";
                    break;
                default:
                    key = "";
            }
            // Unsupported resolution codes return here without writing anything and without the
            // reset check.
            if ("".equals(key)) {
                return;
            }

            Editor editor = PrefKeys.getPreferences().edit();

            // A failure is stored as true, and a cleared failure removes the key; getFailedFlag
            // reads a missing key as false.
            if (hasError) {
                editor.putBoolean(key + " - " + Build.ID, true).apply();
            } else {
                editor.remove(key + " - " + Build.ID).apply();
            }

            // After each change, all three low resolutions being flagged clears them together. For
            // example, flagging 1080p when 480p and 720p are already flagged leaves none of the
            // three flagged.
            resetResolutionFailures();
        }
    }
}
