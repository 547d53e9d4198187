/*
 * Robolectric tests of the home-screen record widget. addWidget opens the camcorder home and
 * creates a RecordWidgetProvider widget in the shadow AppWidgetManager. shown reads which drawable
 * the widget's state image came from, and tapWidget clicks that image. Services started by a tap
 * are run by hand through BackgroundService before the image is compared, and for a refused tap
 * the toast and the service's own stop are checked too.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;

import com.draritia.garrinix.recorder.CamcorderRecorder;
import com.draritia.garrinix.recorder.RecordService;
import com.draritia.garrinix.widget.RecordWidgetProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** J9: the home-screen widget shows whether recording runs, and a tap toggles it in the background service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi", shadows = RecordingMediaRecorder.class)
public class WidgetTest {
    /**
     * Set by addWidget, which each test calls first.
     */
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @After
    public void leave() {
        BackgroundService.close();
        CamcorderScreen.close();
    }

    /** The user has used the app and puts the record widget on the home screen. */
    private void addWidget() throws Exception {
        CamcorderScreen.home();
        widgets = shadowOf(AppWidgetManager.getInstance(App.getInstance().getContext()));
        widgetId = widgets.createWidget(RecordWidgetProvider.class, R.layout.widget_record);
    }

    /** The state image's resource; 0 while the recorder's thread is still redrawing the widget. */
    private int shown() {
        ImageView state = widgets.getViewFor(widgetId).findViewById(R.id.imageState);
        // A null drawable gives 0, which is never a resource id, so a waitFor on shown() keeps
        // waiting until an image is set.
        return state.getDrawable() == null ? 0 : shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    private void tapWidget() {
        View state = widgets.getViewFor(widgetId).findViewById(R.id.imageState);
        state.performClick();
    }

    @Test
    public void theWidgetTogglesRecordingAndShowsIt() throws Exception {
        addWidget();
        // The widget shows ic_rec_off straight after creation, before any tap.
        assertEquals(R.drawable.ic_rec_off, shown());

        tapWidget();
        RecordService service = BackgroundService.runStartedServices();
        // Once the service has run and a preview frame is drawn, the image must already be
        // ic_rec_red, without waiting.
        BackgroundService.drawPreview(service);
        assertEquals(R.drawable.ic_rec_red, shown());

        tapWidget();
        BackgroundService.runStartedServices();
        BackgroundService.waitForRecording(false);
        // The stop is awaited first on the recorder and then on the image, which may be redrawn
        // after the recorder stops.
        Start.waitFor(() -> shown() == R.drawable.ic_rec_off);
    }

    @Test
    public void aFreeUsersTapIsRefusedWithTheReason() throws Exception {
        addWidget();
        // A time eight days back (8 * 24 * 3600_000 ms) is stored under this key, and commit
        // writes it before the tap reads it.
        PrefReader.getPreferences().edit().putLong("vjtmxmalffltm", System.currentTimeMillis() - 8 * 24 * 3600_000L).commit();

        tapWidget();
        RecordService service = BackgroundService.runStartedServices();

        // A refusal shows the pro message as a toast, makes the service stop itself, starts no
        // recording and leaves the image at ic_rec_off.
        assertEquals(service.getString(R.string.dialog_pro_message), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(CamcorderRecorder.isRecording());
        assertEquals(R.drawable.ic_rec_off, shown());
    }
}
