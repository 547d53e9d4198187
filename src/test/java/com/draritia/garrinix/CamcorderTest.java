/*
 * Drives the camcorder screen through CamcorderScreen: each test opens it from a home screen on a
 * phone with one back camera of fixed characteristics and video profiles. It then acts on buttons,
 * menus or the preview and checks the recorder state, the menu items and the stored preferences.
 * Recording and camera reloads finish asynchronously, so each step waits with Start.waitFor for
 * the state it needs before asserting. Every test ends by closing both screens, so the next one
 * finds no controller left and no camera held.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.CamcorderProfile;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draritia.garrinix.recorder.CamcorderRecorder;
import com.draritia.garrinix.recorder.RecorderState;
import com.draritia.garrinix.ui.camera.CamcorderActivity_;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TimeZone;

/** J6: the camcorder screen, opened from the home screen's record tile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class CamcorderTest {
    /** The phone keeps India's time, half an hour off the whole hours. */
    @BeforeClass
    public static void inIndia() {
        // This changes the JVM-wide default, so it also holds for any later class in the same
        // process that does not set its own.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    /**
     * Runs even when a test fails midway; close() skips the camcorder part when a test already
     * closed it, because it then finds the controller null.
     */
    @After
    public void leave() {
        CamcorderScreen.close();
    }

    @Test
    public void theScreenOpensOnTheCamera() throws Exception {
        // open() returns only once the camera is ready and the menu has items, so the asserts
        // below need no wait.
        CamcorderActivity_ screen = CamcorderScreen.open(CamcorderScreen.home());
        CameraPreview preview = (CameraPreview) screen.recorder;
        // Index 0 is the first child drawn, so the preview lies under every other view of the main
        // group.
        assertSame(preview, ((ViewGroup) screen.findViewById(R.id.vGroupMain)).getChildAt(0));
        assertEquals("0", preview.getCamera().getId());
        assertEquals(RecorderState.STANDBY, screen.state);
        // the dashboard in the unit chosen at setup (km/h), the menu filled from what the camera reports
        assertEquals("Km/H", ((TextView) screen.findViewById(ControllerIds.speedUnitText)).getText().toString());
        // Four white-balance entries, one for each of the four modes the camera reports.
        assertEquals(4, screen.menuManager.wbItem.getSubMenu().size());
        // Five exposure entries come from the compensation range -2..2 at step 1: -2, -1, 0, 1, 2.
        assertEquals(5, screen.menuManager.exposureItem.getSubMenu().size());
        // The camera reports a flash and a nonzero minimum focus distance, and both items are
        // expected visible.
        assertTrue(screen.menuManager.flashItem.isVisible() && screen.menuManager.focusItem.isVisible());
        // the route map, on the maps stand-in
        assertTrue(screen.getMapFragment().getMap() != null && screen.menuManager.mapItem.isVisible());

        // Closing presses back and destroys the activity; the screen must then drop its recorder
        // and the preview its camera.
        CamcorderScreen.close();
        assertTrue(screen.isFinishing());
        assertNull(screen.recorder);
        assertNull(preview.getCamera());
    }

    @Test
    public void theRecordButtonGuardsAndStops() throws Exception {
        CamcorderActivity_ screen = CamcorderScreen.open(CamcorderScreen.home());
        screen.findViewById(R.id.buttonRecord).performClick();
        // Waits for both the GUARD state and the recording flag, so the asserts below see
        // recording fully started.
        Start.waitFor(() -> screen.state == RecorderState.GUARD && CamcorderRecorder.isRecording());
        assertEquals(screen.getString(R.string.state_recording), screen.getTitle().toString());
        // the time recorded of the 5 minute segment
        assertTrue(screen.toolbar.getSubtitle().toString().matches("00:0\\d / 05:00"));
        // Quality cannot change mid-recording; it is expected enabled again once the second tap
        // stops recording.
        assertFalse(screen.menuManager.qualityItem.isEnabled());

        // The same button toggles: the second tap stops recording and returns the screen to
        // STANDBY.
        screen.findViewById(R.id.buttonRecord).performClick();
        Start.waitFor(() -> screen.state == RecorderState.STANDBY);
        assertFalse(CamcorderRecorder.isRecording());
        assertEquals(screen.getString(R.string.stopped), screen.getTitle().toString());
        assertTrue(screen.menuManager.qualityItem.isEnabled());
    }

    @Test
    public void aQualityChoiceIsReadBackWhenTheCameraReloads() throws Exception {
        CamcorderActivity_ screen = CamcorderScreen.open(CamcorderScreen.home());
        SubMenu quality = screen.menuManager.qualityItem.getSubMenu();
        // Manual must be picked first: the per-resolution items appear only after it, so they are
        // awaited before one is tapped.
        quality.performIdentifierAction(R.id.menuQualityManual, 0);
        Start.waitFor(() -> quality.findItem(CamcorderProfile.QUALITY_720P) != null);
        // The item id is the profile quality constant; the profile table in CamcorderScreen gives
        // 720P a size of 1280x720.
        quality.performIdentifierAction(CamcorderProfile.QUALITY_720P, 0);

        CameraPreview preview = (CameraPreview) screen.recorder;
        // The choice reloads the camera; a 1280x720 preview shows that the reload used it.
        Start.waitFor(() -> screen.isCameraReady() && new Size(1280, 720).equals(preview.previewSize));
        // The check mark is read back after the reload, and only the chosen item may hold it.
        Start.waitFor(() -> quality.findItem(CamcorderProfile.QUALITY_720P).isChecked());
        assertFalse(quality.findItem(CamcorderProfile.QUALITY_1080P).isChecked());
    }

    @Test
    public void aResolutionThatFailedHereIsTakenOnceConfirmed() throws Exception {
        CamcorderActivity_ screen = CamcorderScreen.open(CamcorderScreen.home());
        // 720p failed on this phone before: choosing it asks first
        PrefKeys.ResolutionSupport.setResolutionFailed(CamcorderProfile.QUALITY_720P, true);
        SubMenu quality = screen.menuManager.qualityItem.getSubMenu();
        quality.performIdentifierAction(R.id.menuQualityManual, 0);
        Start.waitFor(() -> quality.findItem(CamcorderProfile.QUALITY_720P) != null);
        // Because 720p is flagged as failed, this tap opens a warning instead of applying the
        // choice.
        quality.performIdentifierAction(CamcorderProfile.QUALITY_720P, 0);
        // the camera settles while the user reads the warning
        Start.waitFor(screen::isCameraReady);
        // Only the positive button applies the flagged choice; the final wait then expects the
        // same 1280x720 preview as an unflagged choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        CameraPreview preview = (CameraPreview) screen.recorder;
        Start.waitFor(() -> screen.isCameraReady() && new Size(1280, 720).equals(preview.previewSize));
    }

    @Test
    public void pinchingOutPastTheMostZoomKeepsTheMost() throws Exception {
        // The touches go straight to the preview view, not through the activity.
        View preview = CamcorderScreen.open(CamcorderScreen.home()).recorder.getView();
        // two fingers spread 40 times by 20 px; the camera zooms at most 4x, level 20
        float span = 400;
        // The first finger goes down alone at x 440, that is 640 - 400 / 2.
        preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1, span));
        // Pointer index 1 is packed into the action bits, marking the second finger, at x 840, as
        // the one going down.
        preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, span));
        for (int i = 0; i < 40; i++) {
            // span += 20 runs before the event is built, so the first move already uses 420 px.
            preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, span += 20));
        }
        // Lifting the second finger ends the gesture before the stored level is read.
        preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, span));
        // Zero tolerance: the stored level must equal the cap of 20 exactly, not a value past it.
        assertEquals(20f, PrefReader.getPreferences().getFloat("ZOOM_V2", 0), 0);
    }

    /** A touch of one or two fingers, span px apart across the middle of the screen. */
    private static MotionEvent fingers(int action, int count, float span) {
        // Each pointer's id equals its index, so the ids stay the same across the DOWN, MOVE and
        // UP events of one gesture.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            // Pointer 0 lies span/2 left of x 640 and pointer 1 span/2 right, so they are exactly
            // span apart; the xhdpi 640dp by 360dp screen is 1280 by 720 px, making (640, 360) its
            // centre.
            at[i].x = 640 + (i == 0 ? -span : span) / 2;
            at[i].y = 360;
        }
        // Down time 0 and event time now; meta state, buttons, device, edge flags, source and
        // flags are all 0, with x and y precision 1.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aProItemShowsTheProDialogWhenTheTrialIsOver() throws Exception {
        CamcorderActivity_ screen = CamcorderScreen.open(CamcorderScreen.home());
        // Puts a time eight days back under vjtmxmalffltm after the screen opened, the state in
        // which this test expects the trial to be over.
        PrefReader.getPreferences().edit().putLong("vjtmxmalffltm", System.currentTimeMillis() - 8 * 24 * 3600_000L).commit();
        // the exposure values are items of one group, all with id 0: the first is tapped
        screen.menuManager.exposureItem.getSubMenu().performIdentifierAction(0, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.dialog_pro_title), shadowOf(dialog).getTitle().toString());
        // The EXPOSURE key stays absent, so the tap on the locked item stored nothing.
        assertFalse(PrefReader.getPreferences().contains("EXPOSURE"));
    }
}
