/*
 * Builds and reacts to the camera settings menu: setMenuList fills each submenu from the current
 * camera's characteristics, its CamcorderProfile data and the saved preferences, and
 * onMenuItemSelected writes the chosen value back to preferences. Nearly every selection ends with
 * activity.reloadCamera(false), so a setting takes effect through a camera reload rather than by
 * changing a live session. The two share state through the menu items and through
 * minFocusDistance, which setMenuList fills and the focus branch needs. Some items encode their
 * value in the item id, order or condensed title, and the handler reads back exactly that field.
 */
package com.draritia.garrinix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Range;
import android.view.MenuItem;
import android.view.SubMenu;

import com.draritia.garrinix.recorder.RecorderController;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CameraMenu extends Menu {

    /**
     * Maps auto white balance mode constants to display labels; modes reported by the camera but
     * missing here are left out of the white balance submenu. The labels are looked up once, when
     * the class initialises, so the static resources reference must already be usable at that
     * point.
     */
    public static final Map<Integer, String> whiteBalanceLabels = new HashMap<Integer, String>() {
        {
            int key;
            key = CameraCharacteristics.CONTROL_AWB_MODE_OFF;
            put(key, resources.getString(R.string.setting_off));
            key = CameraCharacteristics.CONTROL_AWB_MODE_AUTO;
            put(key, resources.getString(R.string.pref_camera_whitebalance_entry_auto));
            key = CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT;
            put(key, resources.getString(R.string.pref_camera_whitebalance_entry_incandescent));
            key = CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT;
            put(key, resources.getString(R.string.pref_camera_whitebalance_entry_fluorescent));
            key = CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT;
            put(key, resources.getString(R.string.pref_camera_whitebalance_entry_daylight));
            key = CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
            put(key, resources.getString(R.string.pref_camera_whitebalance_entry_cloudy));
        }
    };

    /**
     * Maps scene mode constants to display labels; setMenuList offers only the modes that have an
     * entry here, and DISABLED is the entry labelled as off.
     */
    public static final Map<Integer, String> sceneModeLabels = new HashMap<Integer, String>() {
        {
            int key;
            key = CameraCharacteristics.CONTROL_SCENE_MODE_DISABLED;
            put(key, resources.getString(R.string.setting_off));
            key = CameraCharacteristics.CONTROL_SCENE_MODE_ACTION;
            put(key, resources.getString(R.string.pref_camera_scenemode_entry_action));
            key = CameraCharacteristics.CONTROL_SCENE_MODE_NIGHT;
            put(key, resources.getString(R.string.pref_camera_scenemode_entry_night));
            key = CameraCharacteristics.CONTROL_SCENE_MODE_SUNSET;
            put(key, resources.getString(R.string.pref_camera_scenemode_entry_sunset));
            key = CameraCharacteristics.CONTROL_SCENE_MODE_PARTY;
            put(key, resources.getString(R.string.pref_camera_scenemode_entry_party));
            key = CameraCharacteristics.CONTROL_SCENE_MODE_HDR;
            put(key, resources.getString(R.string.pref_camera_scenemode_entry_hdr));
        }
    };

    /**
     * Set by setMenuList from LENS_INFO_MINIMUM_FOCUS_DISTANCE; while it is null the focus item
     * does nothing when chosen.
     */
    public Float minFocusDistance;

    public CameraMenu(BaseCamcorderActivity activity) {
        super(activity);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getGroupId()) {
            case R.id.groupRotation: {
                // The rotation value is carried in the condensed title and parsed as an integer,
                // so a non-numeric title would throw here.
                CharSequence orientation = menuItem.getTitleCondensed();

                PrefKeys.edit2().putInt(PrefKeys.videoRotationPref, Integer.parseInt(orientation.toString())).apply();
                // Rotation is applied by restarting the activity with its own intent instead of
                // reloading the camera.
                activity.finish();
                activity.startActivity(activity.getIntent());
                return true;
            }
            case R.id.menuScene: {
                // The order field holds the scene mode constant, because setMenuList passes the
                // mode as the order argument when it adds each scene entry.
                int sceneMode = menuItem.getOrder();
                PrefKeys.edit2().putInt("SCENE_MODE", sceneMode).apply();
                activity.reloadCamera(false);
                return true;
            }
            case R.id.menuWB: {
                // Same scheme as scene mode: the white balance mode constant travels in the item's
                // order.
                int wbId = menuItem.getOrder();
                PrefKeys.edit2().putInt("AWB_MODE", wbId).apply();
                activity.reloadCamera(false);
                return true;
            }
            case R.id.menuExposure: {
                if (!PrefKeys.PermissionChecker.canUsePro(activity)) {
                    activity.dialog = ActivityHelper.createProMessageDialog(activity, "Camcorder Menu - Exposure");
                } else {
                    // Exposure entries are titled with their compensation index, so the title is
                    // parsed back into the value stored under "EXPOSURE".
                    int ev = Integer.parseInt(menuItem.getTitle().toString());
                    PrefKeys.edit2().putInt("EXPOSURE", ev).apply();
                    activity.reloadCamera(false);
                }
                return true;
            }
            case R.id.menuQuality: {
                // For concrete qualities the item id is the CamcorderProfile quality constant that
                // setMenuList used as the id, so it can be stored directly.
                int qualityId = menuItem.getItemId();
                switch (qualityId) {
                    case R.id.menuQualityAuto:
                        // Switching to auto also drops the stored manual quality, so a later
                        // switch to manual falls back to the default of QUALITY_1080P when the
                        // list is built.
                        PrefKeys.edit2().putBoolean("AUTO_QUALITY", true).remove("VIDEO_QUALITY_ID").apply();
                        break;
                    case R.id.menuQualityManual:
                        // Manual mode keeps any stored quality id; the reload rebuilds the quality
                        // submenu with the per-profile entries.
                        PrefKeys.edit2().putBoolean("AUTO_QUALITY", false).apply();
                        break;
                    default: {
                        // A warning is shown only when the resolution record belongs to the
                        // current camera and lists this quality as having failed; otherwise the
                        // choice is saved at once.
                        if (PrefKeys.ResolutionSupport.isCameraIdMatched()) {
                            if (PrefKeys.ResolutionSupport.isResolutionFailed(qualityId)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                        .setMessage(R.string.unsupported_resolution_notice)
                                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                            saveManualQuality(qualityId, dialog, which);
                                            activity.reloadCamera(false);
                                        })
                                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> cancelDialog(dialog, which));
                                // The dialog is kept on the activity as well as shown, so the
                                // activity holds a reference to the dialog that is currently open.
                                activity.dialog = builder.create();
                                activity.dialog.show();
                                // The camera reloads once the warning is confirmed.
                                return true;
                            }
                        }
                        PrefKeys.edit2().putBoolean("AUTO_QUALITY", false).putInt("VIDEO_QUALITY_ID", qualityId).apply();
                        break;
                    }

                }
                activity.reloadCamera(false);
                return true;
            }
            case R.id.menuCamera: {
                if (!PrefKeys.PermissionChecker.canUsePro(activity)) {
                    activity.dialog = ActivityHelper.createProMessageDialog(activity, "Camcorder Menu - Switch Camera");
                } else {
                    // The chosen camera id is read from the item's condensed title.
                    CharSequence camera = menuItem.getTitleCondensed();

                    // Bit rate, frame rate and the two boolean keys also written by the flash and
                    // stabilization items are cleared, so values chosen for the previous camera
                    // are not applied to the new one.
                    PrefKeys.edit2()
                            .putString(PrefKeys.cameraIdPref, camera.toString())
                            .remove("VIDEO_BITRATE")
                            .remove("vmffotl")
                            .remove("qleldhtmxoqlffkdlwodltus")
                            .remove("VIDEO_FPS")
                            .apply();
                    activity.reloadCamera(false);
                }
                return true;
            }
            case R.id.menuBitRate: {
                // Bit rate entries use the bit rate in bits per second as their item id, and it is
                // stored as a string because setMenuList compares it as a string.
                int bitRate = menuItem.getItemId();
                PrefKeys.edit2().putString("VIDEO_BITRATE", String.valueOf(bitRate)).apply();
                activity.reloadCamera(false);
                return true;
            }
            case R.id.menuFrameRates: {
                // Frame rate entries use the frame rate itself as the item id.
                int frameRate = menuItem.getItemId();
                PrefKeys.edit2().putInt("VIDEO_FPS", frameRate).apply();
                activity.reloadCamera(false);
                return true;
            }
            default:
                break;
        }

        // Items outside the groups above are matched by their own id
        switch (menuItem.getItemId()) {
            case R.id.menuEncoderDefault:
            case R.id.menuEncoderH263:
            case R.id.menuEncoderH264:
            case R.id.menuEncoderHEVC:
            case R.id.menuEncoderMpeg4:
            case R.id.menuEncoderVp8: {
                // The encoder id comes from the item's order, and setMenuList checks the entry
                // whose position in the submenu equals the stored id, so order and position must
                // match.
                int encoderId = menuItem.getOrder();
                PrefKeys.edit2().putString("VIDEO_ENCODER", String.valueOf(encoderId)).apply();
                activity.reloadCamera(false);
                return true;
            }
            case R.id.menuFlashOff: {
                // The flash submenu is checked from this same key in setMenuList, at index 1 for
                // true and index 0 for false.
                PrefKeys.edit2().putBoolean("vmffotl", false).apply();
                activity.reloadCamera(false);
                return true;
            }
            case R.id.menuFlashOn: {
                PrefKeys.edit2().putBoolean("vmffotl", true).apply();
                activity.reloadCamera(false);
                return true;
            }
            case R.id.menuStabilizationOff: {
                // Stabilization uses the same on/off indexing as flash against its own key.
                PrefKeys.edit2().putBoolean("qleldhtmxoqlffkdlwodltus", false).apply();
                activity.reloadCamera(false);
                return true;
            }
            case R.id.menuStabilizationOn: {
                PrefKeys.edit2().putBoolean("qleldhtmxoqlffkdlwodltus", true).apply();
                activity.reloadCamera(false);
                return true;
            }
            case R.id.menuFocus: {
                // Without a minimum focus distance from the camera no scale can be built, so the
                // selection is consumed with no effect.
                if (minFocusDistance == null) {
                    break;
                }
                if (!PrefKeys.PermissionChecker.canUsePro(activity)) {
                    activity.dialog = ActivityHelper.createProMessageDialog(activity, "Camcorder Menu - Focus");
                    break;
                }
                // The seek bar runs from 0 to 500; progress 0 maps to minDiopters and each step
                // adds diopterRange / 500, except that 500 itself means infinity.
                int maxProgress = 500;
                // Works in reciprocal units: the stored FOCUS_DISTANCE is the reciprocal of the
                // slider's diopter value, and formatFocusDistance takes its reciprocal again to
                // show metres. Example with minFocusDistance 10: minDiopters 0.1, diopterRange
                // 50.1.
                final float minDiopters = 1.0f / minFocusDistance;
                final float diopterRange = 50f + minDiopters;
                SeekBarDialog.SeekListener seekListener = new SeekBarDialog.SeekListener() {
                    @Override
                    public void onReset() {
                        // Reset removes the key entirely, which setMenuList reads as auto focus
                        // because its fallback there is -1.
                        PrefKeys.edit2().remove("FOCUS_DISTANCE").apply();
                        focusItem.setTitle(R.string.auto);
                        activity.reloadCamera(false);
                    }

                    @Override
                    public String getLabel(int progress) {
                        // Progress 500 is special-cased to 0 so the top of the scale shows the
                        // infinity label instead of the reciprocal of minDiopters + diopterRange.
                        if (progress == 500) {
                            return formatFocusDistance(0f);
                        } else {
                            // Example with minFocusDistance 10: progress 250 gives 0.1 + 50.1 *
                            // 0.5 = 25.15, and the label shows 1 / (1 / 25.15) as "25.15m".
                            float valueDiopters = minDiopters + diopterRange * progress / 500f;
                            return resources.getString(R.string.distance) + ": " + formatFocusDistance(1f / valueDiopters);
                        }
                    }

                    @Override
                    public void onProgressSelected(int progress) {
                        if (progress == 500) {
                            // Zero is the value that formatFocusDistance labels as infinity.
                            PrefKeys.edit2().putFloat("FOCUS_DISTANCE", 0f).apply();
                            focusItem.setTitle(formatFocusDistance(0f));
                        } else {
                            float valueDiopters = minDiopters + diopterRange * progress / 500f;
                            // The reciprocal is stored, so for progress 250 in the example above
                            // roughly 0.0398 is saved.
                            PrefKeys.edit2().putFloat("FOCUS_DISTANCE", 1f / valueDiopters).apply();
                            focusItem.setTitle(formatFocusDistance(1f / valueDiopters));
                        }
                        activity.reloadCamera(false);
                    }
                };
                // With nothing saved the default is minFocusDistance, and (1 / minFocusDistance -
                // minDiopters) is 0, so the slider opens at progress 0.
                float currentFocusDistance = PrefKeys.getPreferences().getFloat("FOCUS_DISTANCE", minFocusDistance);
                // Inverts the progress mapping: a stored 0.0398 with minDiopters 0.1 and
                // diopterRange 50.1 gives (25.15 - 0.1) * 500 / 50.1, about 250.
                int initialValue = (int) ((1f / currentFocusDistance - minDiopters) * maxProgress / diopterRange);
                AlertDialog dialog = SeekBarDialog.createBuilder(activity, seekListener, maxProgress,
                        initialValue, resources.getString(R.string.auto)).create();
                dialog.show();
                activity.dialog = dialog;
                break;
            }
            case R.id.menuGuide: {
                activity.showGuide(true);
                break;
            }
            case R.id.menuAudio: {
                // Toggles against the stored value, treating a missing key as false, and the
                // checkbox is updated directly as well as through the reload.
                boolean audio = !PrefReader.getBoolean("AUDIO", false);

                PrefKeys.edit2()
                        .putBoolean("AUDIO", audio)
                        .apply();
                audioItem.setChecked(audio);
                activity.reloadCamera(false);
                break;
            }
            case R.id.menuMap: {
                // Like the guide entry, this item opens a view and writes no preference.
                showMap();
                break;
            }
            default:
                return false;
        }

        return true;
    }

    @Override
    public void setMenuList(final RecorderController recorderController) {
        try {
            if (App.isDebug()) DebugLog.begin("CameraMenuBase.setMenuList()");
            final CameraDevice cameraDevice = ((CameraPreview) recorderController.getView()).getCamera();
            // The characteristics of the open camera drive exposure, flash, stabilization, focus,
            // white balance and scene items; the quality, bit rate and frame rate lists instead
            // use the camera id stored in preferences.
            CameraCharacteristics cameraCharacteristics =
                    CameraInfoProvider.getInstance().getCharacteristics(cameraDevice.getId());
            // Auto quality, which is on when nothing is saved, hides the bit rate, frame rate and
            // encoder items and reduces the quality submenu to the auto and manual entries.
            final boolean autoQuality = PrefReader.getBoolean("AUTO_QUALITY", true);

            do {
                if (qualityItem.getSubMenu() == null) {
                    break;
                }
                try {
                    SubMenu subMenu = qualityItem.getSubMenu();
                    // Clearing first lets repeated calls rebuild the list without duplicate
                    // entries.
                    clearSubMenu(subMenu);

                    final int groupId = qualityItem.getItemId();
                    addItem(subMenu, groupId, R.id.menuQualityAuto, 0, resources.getString(R.string.auto), autoQuality);
                    if (autoQuality) {
                        addItem(subMenu, qualityItem.getItemId(), R.id.menuQualityManual, 0, resources.getString(R.string.manual), false);
                    } else {
                        //support manual setting
                        int cameraId = Integer.parseInt(PrefReader.getString(PrefKeys.cameraIdPref, CameraInfoProvider.getInstance().getDefaultCameraId()));
                        // Sets the order in which the fixed qualities appear; only those the
                        // camera has a profile for are added.
                        List<Integer> prioritizedQualityList = Arrays.asList(CamcorderProfile.QUALITY_480P,
                                CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_2160P,
                                CamcorderProfile.QUALITY_QVGA, CamcorderProfile.QUALITY_CIF);
                        int selectedQuality = PrefReader.getInt("VIDEO_QUALITY_ID", CamcorderProfile.QUALITY_1080P);
                        // Records the frame heights already listed so QUALITY_HIGH can be skipped
                        // when it matches one of them.
                        List<Integer> addedHeights = new ArrayList<Integer>();

                        for (int qualityId : prioritizedQualityList) {
                            try {
                                if (CamcorderProfile.hasProfile(cameraId, qualityId)) {
                                    CamcorderProfile profile = CamcorderProfile.get(cameraId, qualityId);
                                    if (profile == null) {
                                        continue;
                                    }
                                    addedHeights.add(profile.videoFrameHeight);
                                    addItem(subMenu, qualityItem.getItemId(), qualityId, 0,
                                            CameraSettings.getProfileName(profile), selectedQuality == qualityId);
                                }
                            } catch (Exception e) {
                                // A failing profile lookup skips only that quality and the loop
                                // continues with the next one.
                                Logger2.warn("CameraMenu", e.getMessage());
                            }
                        }
                        int qualityId = CamcorderProfile.QUALITY_HIGH;
                        if (CamcorderProfile.hasProfile(cameraId, qualityId)) {
                            CamcorderProfile profile = CamcorderProfile.get(cameraId, qualityId);
                            if (profile != null) {
                                int height = profile.videoFrameHeight;
                                // QUALITY_HIGH is added only when its height differs from all
                                // listed ones; for example, if it is 1080 lines tall and the 1080p
                                // entry was added, it is left out.
                                if (!addedHeights.contains(height)) {
                                    addItem(subMenu, qualityItem.getItemId(), qualityId, 0, CameraSettings.getProfileName(profile), selectedQuality == qualityId);
                                }
                            }
                        }
                    }

                    // Exclusive checking turns the entries into a radio group, so only one quality
                    // shows as selected.
                    subMenu.setGroupCheckable(R.id.menuQuality, true, true);
                    // Items are added to visibleItems at most once, since this runs again on every
                    // rebuild.
                    if (!visibleItems.contains(qualityItem)) {
                        visibleItems.add(qualityItem);
                    }
                } catch (NumberFormatException e) {
                    Logger2.error(e);
                    qualityItem.setVisible(false);
                } catch (Exception e) {
                    Logger2.error(e);
                    qualityItem.setVisible(false);
                }
            } while (false);

            do {
                if (cameraItem.getSubMenu() == null) {
                    break;
                }
                // The camera chooser is filled only when more than one camera exists; with a
                // single camera the item's visibility is left unchanged.
                if (CameraInfoProvider.getInstance().getCameraCount() > 1) {
                    try {
                        SubMenu subMenu = cameraItem.getSubMenu();
                        clearSubMenu(subMenu);

                        CameraInfoProvider cameraInfoProvider = CameraInfoProvider.getInstance();
                        String cameraId = PrefKeys.getPreferences().getString(PrefKeys.cameraIdPref, cameraInfoProvider.getDefaultCameraId());
                        // Lists every camera id from the provider and checks the one matching the
                        // stored id, which falls back to the default camera.
                        for (String targetCameraId : cameraInfoProvider.getCameraIds()) {
                            addCameraItem(subMenu, cameraItem.getItemId(), 0, 0, cameraInfoProvider.getCameraName(targetCameraId),
                                    targetCameraId, targetCameraId.equals(cameraId));
                        }
                        subMenu.setGroupCheckable(R.id.menuCamera, true, true);
                        cameraItem.setVisible(true);

                        if (!visibleItems.contains(cameraItem)) {
                            visibleItems.add(cameraItem);
                        }
                    } catch (Throwable e) {
                        Logger2.error(e);
                        cameraItem.setVisible(false);
                    }
                }
            } while (false);

            do {
                // The range is read before the submenu check because the item title is set even
                // when there is no submenu.
                Range<Integer> evRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                int ev = PrefKeys.getPreferences().getInt("EXPOSURE", 0);
                // Shows the stored index with an explicit plus sign for zero and positive values,
                // such as "+0" or "+2".
                setTitle(exposureItem, ev < 0 ? String.valueOf(ev) : "+" + ev);
                if (exposureItem.getSubMenu() == null) {
                    break;
                }

                try {
                    int evMin = evRange.getLower();
                    int evMax = evRange.getUpper();
                    SubMenu subMenu = exposureItem.getSubMenu();
                    clearSubMenu(subMenu);
                    float evValue = evMax;
                    // One entry per compensation index, each index one compensation step apart.
                    if (evMin < evMax) {
                        // Counts down from the upper bound, so a range of -2 to 2 lists 2, 1, 0,
                        // -1, -2, each titled with the number the handler parses back.
                        while (evValue >= evMin) {
                            int entryEv = Math.round(evValue);
                            addItem(subMenu, exposureItem.getItemId(), 0, 0, String.valueOf(entryEv), ev == evValue);
                            evValue--;
                        }

                        if (!visibleItems.contains(exposureItem)) {
                            visibleItems.add(exposureItem);
                        }
                        subMenu.setGroupCheckable(R.id.menuExposure, true, true);
                        exposureItem.setVisible(true);
                    } else {
                        // A range whose lower bound is not below its upper bound offers nothing to
                        // choose, so the item is hidden.
                        exposureItem.setVisible(false);
                    }
                } catch (Exception e) {
                    Logger2.error(e);
                    exposureItem.setVisible(false);
                }
            } while (false);

            try {
                Boolean hasFlash = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // The flash item is hidden only when the characteristic is absent.
                if (hasFlash == null) {
                    flashItem.setVisible(false);
                } else {
                    flashItem.setVisible(true);
                    // Submenu position 1 is the on entry and position 0 the off entry, matching
                    // the boolean written by the two flash handlers.
                    setItemChecked(flashItem.getSubMenu().getItem(PrefReader.getBoolean("vmffotl", false) ? 1 : 0), true);
                    if (!visibleItems.contains(flashItem)) {
                        visibleItems.add(flashItem);
                    }
                }
            } catch (Exception e) {
                Logger2.error(e);
                flashItem.setVisible(false);
            }

            try {
                int[] stabilizationSupport = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
                // Shown only when the camera lists more than one stabilization mode, since a
                // single mode leaves nothing to switch.
                stabilizationItem.setVisible(stabilizationSupport != null && stabilizationSupport.length > 1);
                setItemChecked(stabilizationItem.getSubMenu().getItem(PrefReader.getBoolean("qleldhtmxoqlffkdlwodltus", false) ? 1 : 0), true);
            } catch (Exception e) {
                Logger2.error(e);
                stabilizationItem.setVisible(false);
            }

            try {
                minFocusDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                if (minFocusDistance != null) {
                    // -1 marks no saved distance; a saved 0 is infinity and any positive value is
                    // a reciprocal distance.
                    float focusDistance = PrefKeys.getPreferences().getFloat("FOCUS_DISTANCE", -1);

                    setTitle(focusItem, focusDistance >= 0 ? formatFocusDistance(focusDistance) : resources.getString(R.string.auto));
                    focusItem.setVisible(true);
                    if (!visibleItems.contains(focusItem)) {
                        visibleItems.add(focusItem);
                    }
                }
            } catch (Exception e) {
                // A failure here leaves the focus item as it was and only logs the error.
                Logger2.error(e);
            }

            do {
                // Bit rate choice applies only in manual quality mode.
                if (bitRateItem.getSubMenu() == null || autoQuality) {
                    bitRateItem.setVisible(false);
                    break;
                }
                try {
                    SubMenu subMenu = bitRateItem.getSubMenu();
                    clearSubMenu(subMenu);

                    int cameraId = Integer.parseInt(PrefReader.getString(PrefKeys.cameraIdPref, CameraInfoProvider.getInstance().getDefaultCameraId()));
                    // The QUALITY_HIGH profile's bit rate is the top of the list.
                    CamcorderProfile defaultProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
                    int defaultBitRate = defaultProfile.videoBitRate;
                    String bitRate = PrefReader.getString("VIDEO_BITRATE", String.valueOf(CameraSettings.getDefaultBitRate()));
                    int maxMbps = defaultBitRate / 1000000;

                    // Offers every whole megabit per second from 1 up, with the last entry using
                    // the exact profile bit rate; for 17,500,000 the entries are 1,000,000 to
                    // 16,000,000 plus 17,500,000, the last labelled "17 MBps". A profile below
                    // 1,000,000 yields an empty list.
                    for (int i = 1; i <= maxMbps; i++) {
                        int id = i * 1000000;
                        if (i == maxMbps) {
                            id = defaultBitRate;
                        }
                        addItem(subMenu, R.id.menuBitRate, id, 0, new DecimalFormat("#.##")
                                .format(1000f * i / 1000f) + " MBps", bitRate.equals(String.valueOf(id)));
                    }
                    subMenu.setGroupCheckable(R.id.menuBitRate, true, true);
                    if (!visibleItems.contains(bitRateItem)) {
                        visibleItems.add(bitRateItem);
                    }
                    bitRateItem.setVisible(true);
                } catch (Exception e) {
                    Logger2.error(e);
                    bitRateItem.setVisible(false);
                }
            } while (false);

            do {
                if (frameRateItem.getSubMenu() == null || autoQuality) {
                    frameRateItem.setVisible(false);
                    break;
                }
                try {
                    SubMenu subMenu = frameRateItem.getSubMenu();
                    clearSubMenu(subMenu);

                    int cameraId = Integer.parseInt(PrefReader.getString(PrefKeys.cameraIdPref, CameraInfoProvider.getInstance().getDefaultCameraId()));
                    // Frame rates are offered from the QUALITY_HIGH profile's rate down to the
                    // QUALITY_LOW profile's rate.
                    CamcorderProfile highProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
                    int maxFrameRate = highProfile.videoFrameRate;
                    CamcorderProfile lowProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
                    int minFrameRate = lowProfile.videoFrameRate;

                    if (minFrameRate > maxFrameRate) {
                        frameRateItem.setVisible(false);
                        break;
                    }
                    int selectedFrameRate = PrefReader.getInt("VIDEO_FPS", 0);
                    // One entry per whole frame per second, counting down; for 30 and 15 that is
                    // 16 entries, 30 first.
                    while (maxFrameRate >= minFrameRate) {
                        addItem(subMenu, R.id.menuFrameRates, maxFrameRate, 0, String.valueOf(maxFrameRate),
                                selectedFrameRate == maxFrameRate);
                        maxFrameRate -= 1;
                    }
                    subMenu.setGroupCheckable(R.id.menuFrameRates, true, true);
                    if (!visibleItems.contains(frameRateItem)) {
                        visibleItems.add(frameRateItem);
                    }
                    frameRateItem.setVisible(true);
                } catch (Exception e) {
                    Logger2.error(e);
                }
            } while (false);

            do {
                int[] awbModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
                if (awbModes == null || awbModes.length <= 0 || wbItem.getSubMenu() == null) {
                    wbItem.setVisible(false);
                    break;
                }
                try {
                    SubMenu subMenu = wbItem.getSubMenu();
                    clearSubMenu(subMenu);

                    String title;
                    // The saved mode defaults to 0, which is CONTROL_AWB_MODE_OFF, so with nothing
                    // saved the off entry is checked if the camera offers it.
                    int checked = PrefReader.getInt("AWB_MODE", 0);
                    for (int awbMode : awbModes) {
                        if (whiteBalanceLabels.containsKey(awbMode)) {
                            title = whiteBalanceLabels.get(awbMode);
                            // The mode is passed as both item id and order; the handler reads it
                            // back through getOrder.
                            addItem(subMenu, R.id.menuWB, awbMode, awbMode, title, awbMode == checked);
                        }
                    }
                    wbItem.setVisible(true);
                    subMenu.setGroupCheckable(R.id.menuWB, true, true);
                    if (!visibleItems.contains(wbItem)) {
                        visibleItems.add(wbItem);
                    }
                } catch (Exception e) {
                    Logger2.error(e);
                    wbItem.setVisible(false);
                }
            } while (false);

            do {
                int[] sceneModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
                if (sceneModes == null || sceneModes.length <= 0 || sceneItem.getSubMenu() == null) {
                    sceneItem.setVisible(false);
                    break;
                }
                try {
                    // DISABLED is appended so an off entry is offered even when the camera does
                    // not list it.
                    int[] data = Arrays.copyOf(sceneModes, sceneModes.length + 1);
                    data[data.length - 1] = CameraCharacteristics.CONTROL_SCENE_MODE_DISABLED;
                    SubMenu subMenu = sceneItem.getSubMenu();
                    clearSubMenu(subMenu);

                    String title;
                    int checked = PrefReader.getInt("SCENE_MODE", 0);
                    for (int sceneMode : data) {
                        // The findItem check keeps DISABLED from being added twice when the camera
                        // already reports it.
                        if (sceneModeLabels.containsKey(sceneMode) && subMenu.findItem(sceneMode) == null) {
                            title = sceneModeLabels.get(sceneMode);
                            addItem(subMenu, R.id.menuScene, sceneMode, sceneMode, title, sceneMode == checked);
                        }
                    }

                    subMenu.setGroupCheckable(R.id.menuScene, true, true);

                    sceneItem.setVisible(true);
                    if (!visibleItems.contains(sceneItem)) {
                        visibleItems.add(sceneItem);
                    }
                } catch (Exception e) {
                    Logger2.error(e);
                    sceneItem.setVisible(false);
                }
            } while (false);

            do {
                if (!autoQuality) {
                    try {
                        // The encoder is stored as a string and defaults to H264; the entry at
                        // submenu position i is checked when i equals that id.
                        int encoderId = Integer.parseInt(PrefReader.getString("VIDEO_ENCODER",
                                String.valueOf(MediaRecorder.VideoEncoder.H264)));
                        SubMenu subMenu = encoderItem.getSubMenu();
                        for (int i = 0; i < subMenu.size(); i++) {
                            setItemChecked(subMenu.getItem(i), encoderId == i);
                        }
                        subMenu.setGroupCheckable(R.id.menuEncoder, true, true);

                        encoderItem.setVisible(true);
                        if (!visibleItems.contains(encoderItem)) {
                            visibleItems.add(encoderItem);
                        }
                    } catch (Exception e) {
                        Logger2.error(e);
                        encoderItem.setVisible(false);
                    }
                } else {
                    encoderItem.setVisible(false);
                }
            } while (false);

            if (audioItem != null) {
                audioItem.setChecked(PrefReader.getBoolean("AUDIO", false));
            }

            Uri uri = activity.getIntent().getData();
            // A launch intent whose data path is "/menu" opens the menu once; clearing the data
            // keeps later rebuilds from opening it again.
            if (uri != null && uri.getPath().equals("/menu")) {
                activity.getIntent().setData(null);
                openMenu();
            }
            if (App.isDebug()) DebugLog.end("CameraMenuBase.setMenuList()");
        } catch (Throwable e) {
            Logger2.error(e);
        }
    }

    /**
     * Takes a reciprocal distance and shows its reciprocal in metres with two decimals, so 0.5
     * gives "2.00m"; zero or a negative value gives the infinity label.
     */
    public String formatFocusDistance(float value) {
        if (value > 0) {
            return String.format(Locale.getDefault(), "%.2f", 1f / value) + 'm';
        }
        return resources.getString(R.string.pref_camera_focusmode_label_infinity);
    }

    /**
     * Shaped like DialogInterface.OnClickListener so it can be used as a lambda body; only
     * qualityId is used, and it writes the same keys as the direct manual quality path.
     */
    public static void saveManualQuality(int qualityId, DialogInterface dialog, int which) {
        PrefKeys.edit2().putBoolean("AUTO_QUALITY", false).putInt("VIDEO_QUALITY_ID", qualityId).apply();
    }

    /**
     * Matches the click listener signature for the negative button; cancelling closes the warning
     * with no preference written and no camera reload.
     */
    public static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
