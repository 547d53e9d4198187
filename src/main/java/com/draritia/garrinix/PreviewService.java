/*
 * Shows the recorder's camera view in a movable, resizable floating window built on the StandOut
 * library, and keeps the window's size and position in shared preferences. buildContentView
 * creates or reuses a single RecorderController and puts its view in a PreviewFrame, which
 * createAndAttachView installs as the window body. getParams reads the saved width, height, x and
 * y. onMove and onResize write them back when a drag ends. togglePreview flips the show flag,
 * clears the saved geometry when showing, and sends a restart request to RecordService. onCreate
 * starts a HandlerThread that backs handler, and onDestroy quits it.
 */
package com.draritia.garrinix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.draritia.garrinix.recorder.RecordService;
import com.draritia.garrinix.recorder.RecorderController;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Floating preview window; subclasses supply the rest. Size and position are kept in preferences
 * under the same four keys in togglePreview, getParams, onMove and onResize.
 */
public abstract class PreviewService extends StandOutWindow {
    public final String tag = "PreviewService";

    /**
     * Survives content rebuilds, so the same camera view is moved between frames rather than
     * recreated.
     */
    public RecorderController previewController;
    /**
     * Zero means not yet read from resources; onResize loads it on the first finished resize.
     */
    public int minimumSize;
    /**
     * Bound to the creating thread's looper until onCreate swaps it for one on handlerThread.
     */
    public Handler handler = new Handler();
    public HandlerThread handlerThread = new HandlerThread(tag);

    public View buildContentView() {
        PreviewFrame frame = new PreviewFrame(this);

        // The controller is created once and reused when the window content is rebuilt; its view
        // leaves the frame of the window it was shown in before.
        if (previewController == null)
            previewController = CameraFactory.getInstance().create(this);
        if (previewController.getView().getParent() instanceof ViewGroup)
            ((ViewGroup) previewController.getView().getParent()).removeView(previewController.getView());
        // Index 0 makes the camera view the first child, so anything else in the frame draws over
        // it.
        frame.addView(previewController.getView(), 0);

        return frame;
    }

    public boolean isPreviewShown() {
        // Defaults to true, so a preview that was never toggled counts as shown.
        return PrefReader.getBoolean(PrefKeys.showPreviewPref, true);
    }

    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        frame.removeAllViews();
        frame.addView(buildContentView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (frame.getParent() instanceof RelativeLayout) {
            RelativeLayout parent = (RelativeLayout) frame.getParent();
            // Removes whatever the library placed first in the parent and makes the parent
            // transparent, so only the preview content is visible.
            parent.removeView(parent.getChildAt(0));
            parent.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void togglePreview() {
        // With no stored value the read gives true, so the first toggle hides the preview.
        final boolean showPreview = !PrefReader.getBoolean(PrefKeys.showPreviewPref, true);
        SharedPreferences.Editor editor = PrefKeys.getPreferences().edit().putBoolean(PrefKeys.showPreviewPref, showPreview);
        // Clear the saved preview size and position
        if (showPreview) {
            editor.remove("vmflqbdnltm")
                    .remove("vmflqbgkdlxm")
                    .remove("vmflqbdprtm")
                    .remove("vmflqbdhkdl");
        }
        editor.apply();

        final Intent intent = new Intent("com.draritia.garrinix.action.SCHEDULE_RECORD_RESTART", null, getApplicationContext(), RecordService.class);
        intent.putExtra("CAN_RESTART_RECORDING", false);
        startService(intent);
    }

    @Override
    public int getFlags(int id) {
        // The window moves by dragging its body and stays within screen edges; close, maximize,
        // focus and the drop-down menu are all disabled.
        return StandOutFlags.FLAG_BODY_MOVE_ENABLE
                | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
                | StandOutFlags.FLAG_DECORATION_CLOSE_DISABLE
                | StandOutFlags.FLAG_DECORATION_MAXIMIZE_DISABLE
                | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
                | StandOutFlags.FLAG_ADD_FUNCTIONALITY_DROP_DOWN_DISABLE
                | StandOutFlags.FLAG_ADD_FUNCTIONALITY_ALL_DISABLE;
    }

    @Override
    public StandOutWindow.StandOutLayoutParams getParams(int id, Window window) {
        int dimen = (int) getResources().getDimension(R.dimen.sixteen_dip);
        // The defaults give a 16:9 box, e.g. sixteen_dip at 32px yields 512 by 288.
        int width = PrefReader.getInt("vmflqbdnltm", dimen * 16);
        int height = PrefReader.getInt("vmflqbgkdlxm", dimen * 9);
        // Used only when no position is saved; this value is handed to the library unchanged as x
        // and y.
        int defValue = Integer.MAX_VALUE;
        int x = PrefReader.getInt("vmflqbdprtm", defValue);
        int y = PrefReader.getInt("vmflqbdhkdl", defValue);

        return new StandOutWindow.StandOutLayoutParams(id, width, height, x, y);
    }

    @Override
    public int getAppIcon() {
        return R.drawable.ic_noti_start;
    }

    @Override
    public String getAppName() {
        return "";
    }

    @Override
    public int getThemeStyle() {
        return R.style.Theme_AppCompat_Light;
    }

    @Override
    public Animation getCloseAnimation(int id) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread(tag);
        handlerThread.start();
        // getLooper waits for the started thread and returns null only if the thread has already
        // died, in which case the earlier handler is kept.
        if (handlerThread.getLooper() != null)
            handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Quits the looper before the superclass tears down the service.
        handlerThread.quit();
        super.onDestroy();
    }

    @Override
    public void onMove(int id, Window window, View view, MotionEvent event) {
        super.onMove(id, window, view, event);
        // Saves only when the drag ends, not on every move event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = window.getLayoutParams().x;
            int y = window.getLayoutParams().y;
            // A position of zero or less on either axis is not stored, so the previous or default
            // position stays in effect.
            if (x > 0 && y > 0) {
                PrefKeys.getPreferences().edit()
                        .putInt("vmflqbdprtm", x)
                        .putInt("vmflqbdhkdl", y)
                        .apply();
                if (App.isDebug()) {
                    Logger2.debug(tag, "onResize - " + window.getWidth() + ", " + window.getHeight());
                }
            }
        }
    }

    @Override
    public void onResize(int id, Window window, View view, MotionEvent event) {
        super.onResize(id, window, view, event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (minimumSize == 0)
                minimumSize = getResources().getDimensionPixelSize(R.dimen.minimum_preview_size);

            // Both sides must be strictly larger than the minimum; with a 100px minimum, a window
            // 100px wide is not saved.
            if (window.getWidth() > minimumSize && window.getHeight() > minimumSize) {
                PrefKeys.getPreferences().edit()
                        .putInt("vmflqbdnltm", window.getWidth())
                        .putInt("vmflqbgkdlxm", window.getHeight())
                        .apply();
                if (App.isDebug()) {
                    Logger2.debug(tag, "onResize - " + window.getWidth() + ", " + window.getHeight());
                }
            }
        }
    }
}
