package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.CamcorderProfile;
import android.util.Size;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draritia.garrinix.recorder.CamcorderRecorder;
import com.draritia.garrinix.recorder.RecorderState;
import com.draritia.garrinix.ui.camera.CamcorderActivity_;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6: the camcorder screen, opened from the home screen's record tile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class CamcorderTest {
    @After
    public void leave() {
        CamcorderScreen.close();
    }

    @Test
    public void theScreenOpensOnTheCamera() throws Exception {
        CamcorderActivity_ screen = CamcorderScreen.open(CamcorderScreen.home());
        CameraPreview preview = (CameraPreview) screen.recorder;
        assertSame(preview, ((ViewGroup) screen.findViewById(R.id.vGroupMain)).getChildAt(0));
        assertEquals("0", preview.getCamera().getId());
        assertEquals(RecorderState.STANDBY, screen.state);
        // the dashboard in the unit chosen at setup (km/h), the menu filled from what the camera reports
        assertEquals("Km/H", ((TextView) screen.findViewById(ControllerIds.speedUnitText)).getText().toString());
        assertEquals(4, screen.menuManager.wbItem.getSubMenu().size());
        assertTrue(screen.menuManager.flashItem.isVisible() && screen.menuManager.focusItem.isVisible());
        // the route map, on the maps stand-in
        assertTrue(screen.getMapFragment().getMap() != null && screen.menuManager.mapItem.isVisible());

        CamcorderScreen.close();
        assertTrue(screen.isFinishing());
        assertNull(screen.recorder);
        assertNull(preview.getCamera());
    }

    @Test
    public void theRecordButtonGuardsAndStops() throws Exception {
        CamcorderActivity_ screen = CamcorderScreen.open(CamcorderScreen.home());
        screen.findViewById(R.id.buttonRecord).performClick();
        Start.waitFor(() -> screen.state == RecorderState.GUARD && CamcorderRecorder.isRecording2());
        assertEquals(screen.getString(R.string.state_recording), screen.getTitle().toString());
        assertFalse(screen.menuManager.qualityItem.isEnabled());

        screen.findViewById(R.id.buttonRecord).performClick();
        Start.waitFor(() -> screen.state == RecorderState.STANDBY);
        assertFalse(CamcorderRecorder.isRecording2());
        assertEquals(screen.getString(R.string.stopped), screen.getTitle().toString());
        assertTrue(screen.menuManager.qualityItem.isEnabled());
    }

    @Test
    public void aQualityChoiceIsReadBackWhenTheCameraReloads() throws Exception {
        CamcorderActivity_ screen = CamcorderScreen.open(CamcorderScreen.home());
        SubMenu quality = screen.menuManager.qualityItem.getSubMenu();
        quality.performIdentifierAction(R.id.menuQualityManual, 0);
        Start.waitFor(() -> quality.findItem(CamcorderProfile.QUALITY_720P) != null);
        quality.performIdentifierAction(CamcorderProfile.QUALITY_720P, 0);

        CameraPreview preview = (CameraPreview) screen.recorder;
        Start.waitFor(() -> screen.isCameraReady() && new Size(1280, 720).equals(preview.previewSize));
        Start.waitFor(() -> quality.findItem(CamcorderProfile.QUALITY_720P).isChecked());
        assertFalse(quality.findItem(CamcorderProfile.QUALITY_1080P).isChecked());
    }

    @Test
    public void aProItemShowsTheProDialogWhenTheTrialIsOver() throws Exception {
        CamcorderActivity_ screen = CamcorderScreen.open(CamcorderScreen.home());
        PrefReader.getPreferences().edit().putLong("vjtmxmalffltm", System.currentTimeMillis() - 8 * 24 * 3600_000L).commit();
        // the exposure values are items of one group, all with id 0: the first is tapped
        screen.menuManager.exposureItem.getSubMenu().performIdentifierAction(0, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.dialog_pro_title), shadowOf(dialog).getTitle().toString());
        assertFalse(PrefReader.getPreferences().contains("EXPOSURE"));
    }
}
