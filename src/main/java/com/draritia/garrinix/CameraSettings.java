package com.draritia.garrinix;

import android.Manifest;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Size;

import java.util.Locale;

/**
 * The recording settings of the chosen camera, read from the preferences that the camera menu
 * writes: quality (AUTO_QUALITY, or the CamcorderProfile in VIDEO_QUALITY_ID), VIDEO_BITRATE,
 * VIDEO_ENCODER and AUDIO. Auto quality takes the best of 1080p, 720p and 480p that has not
 * failed on this device (PrefKeys.ResolutionSupport), else the camera's QUALITY_HIGH.
 */
public class CameraSettings {
    private static final int FALLBACK_BIT_RATE = 10000000;
    private static final int FALLBACK_WIDTH = 1280;
    private static final int FALLBACK_HEIGHT = 720;
    private static final int[] AUTO_QUALITIES = {
            CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P};
    private static CameraSettings instance;

    private final boolean autoQuality;
    private final CamcorderProfile profile;
    private final int videoBitRate;
    private final int videoEncoder;
    private final boolean audioEnabled;

    private CameraSettings() {
        int cameraId = getCameraId();
        autoQuality = PrefReader.getBoolean("AUTO_QUALITY", true);
        CamcorderProfile chosen = null;
        if (autoQuality) {
            for (int quality : AUTO_QUALITIES) {
                if (!PrefKeys.ResolutionSupport.isResolutionFailed(quality)) {
                    chosen = getProfile(cameraId, quality);
                    if (chosen != null) {
                        break;
                    }
                }
            }
        } else {
            chosen = getProfile(cameraId, PrefReader.getInt("VIDEO_QUALITY_ID", CamcorderProfile.QUALITY_1080P));
        }
        profile = chosen != null ? chosen : getProfile(cameraId, CamcorderProfile.QUALITY_HIGH);
        if (autoQuality && profile != null) {
            videoBitRate = profile.videoBitRate;
        } else {
            videoBitRate = Integer.parseInt(PrefReader.getString("VIDEO_BITRATE", String.valueOf(defaultBitRate(cameraId))));
        }
        videoEncoder = Integer.parseInt(PrefReader.getString("VIDEO_ENCODER", String.valueOf(MediaRecorder.VideoEncoder.H264)));
        audioEnabled = PrefReader.getBoolean("AUDIO", false)
                && AutoIntent.hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * The settings as last read; reload reads the preferences again.
     */
    public static synchronized CameraSettings getInstance(boolean reload) {
        if (instance == null || reload) {
            instance = new CameraSettings();
        }
        return instance;
    }

    private static int getCameraId() {
        try {
            return Integer.parseInt(PrefReader.getString(PrefKeys.cameraIdPref, CameraInfoProvider.getInstance().getDefaultCameraId()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static CamcorderProfile getProfile(int cameraId, int quality) {
        try {
            return CamcorderProfile.hasProfile(cameraId, quality) ? CamcorderProfile.get(cameraId, quality) : null;
        } catch (RuntimeException e) {
            Logger2.error(e);
            return null;
        }
    }

    /**
     * E.g. "1080p".
     */
    public static String getProfileName(CamcorderProfile profile) {
        return profile.videoFrameHeight + "p";
    }

    /**
     * The bit rate of the chosen camera's QUALITY_HIGH profile.
     */
    public static int getDefaultBitRate() {
        return defaultBitRate(getCameraId());
    }

    private static int defaultBitRate(int cameraId) {
        CamcorderProfile high = getProfile(cameraId, CamcorderProfile.QUALITY_HIGH);
        return high != null ? high.videoBitRate : FALLBACK_BIT_RATE;
    }

    /**
     * The chosen profile; null when the camera offers none.
     */
    public CamcorderProfile getProfile() {
        return profile;
    }

    /**
     * With auto quality the profile's own format, frame rate and encoder are used.
     */
    public boolean useProfile() {
        return autoQuality;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * Bits per second.
     */
    public int getVideoBitRate() {
        return videoBitRate;
    }

    /**
     * A MediaRecorder.VideoEncoder value.
     */
    public int getVideoEncoder() {
        return videoEncoder;
    }

    public int getVideoWidth() {
        return profile != null ? profile.videoFrameWidth : FALLBACK_WIDTH;
    }

    public int getVideoHeight() {
        return profile != null ? profile.videoFrameHeight : FALLBACK_HEIGHT;
    }

    /**
     * The video height, e.g. 1080.
     */
    public int getQuality() {
        return getVideoHeight();
    }

    /**
     * Chosen so that quality * factor / 100 bytes a second for each Mbit/s is half of what one
     * Mbit/s writes (125000 bytes a second): a clip at least that large recorded properly.
     */
    public int getBitrateFactor() {
        return 100 * 125000 / 2 / getQuality();
    }

    /**
     * The preview size: the largest of sizes with the video's aspect ratio that is not larger
     * than the video; else the largest not wider than the video; else the first.
     */
    public Size pickSize(Size[] sizes) {
        int width = getVideoWidth();
        int height = getVideoHeight();
        if (sizes == null || sizes.length == 0) {
            return new Size(width, height);
        }
        Size best = null;
        for (Size size : sizes) {
            if ((long) size.getWidth() * height == (long) size.getHeight() * width
                    && size.getWidth() <= width && (best == null || size.getWidth() > best.getWidth())) {
                best = size;
            }
        }
        if (best == null) {
            for (Size size : sizes) {
                if (size.getWidth() <= width && (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                    best = size;
                }
            }
        }
        return best != null ? best : sizes[0];
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%dx%d%s %.1fMbps enc:%d audio:%b", getVideoWidth(), getVideoHeight(),
                autoQuality ? " auto" : "", videoBitRate / 1000000f, videoEncoder, audioEnabled);
    }
}
