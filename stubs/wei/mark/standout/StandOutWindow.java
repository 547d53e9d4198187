// Stand-in for the StandOut floating-window library (wei.mark.standout, not served by the
// registry): a Service that shows windows over other apps through WindowManager
// (TYPE_APPLICATION_OVERLAY, which needs the draw-over-other-apps permission). A subclass fills
// each window in createAndAttachView and sizes and places it in getParams; show, getWindow and
// close manage the windows by id.
package wei.mark.standout;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public abstract class StandOutWindow extends Service {
    private final Map<Integer, Window> windows = new HashMap<>();
    private WindowManager windowManager;

    public abstract void createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    public abstract int getAppIcon();

    public abstract String getAppName();

    public int getFlags(int id) {
        return 0;
    }

    /** 0 keeps the service's own theme for the windows. */
    public int getThemeStyle() {
        return 0;
    }

    /** Not played by this stand-in: windows close at once. */
    public Animation getCloseAnimation(int id) {
        return null;
    }

    /**
     * The notification a subclass shows while its windows are open. This stand-in leaves
     * starting the foreground to the subclass.
     */
    public Notification getPersistentNotification(int id) {
        return null;
    }

    public void onMove(int id, Window window, View view, MotionEvent event) {
    }

    /** This stand-in has no resize handle, so nothing calls it but a subclass. */
    public void onResize(int id, Window window, View view, MotionEvent event) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        for (Integer id : new ArrayList<>(windows.keySet())) {
            close(id);
        }
        super.onDestroy();
    }

    public final Window getWindow(int id) {
        return windows.get(id);
    }

    /** Shows window id, building it on first use; an open window is returned as it is. */
    public final Window show(int id) {
        Window window = windows.get(id);
        if (window != null) {
            return window;
        }
        Context context = getThemeStyle() != 0 ? new ContextThemeWrapper(this, getThemeStyle()) : this;
        window = new Window(context, this, id);
        createAndAttachView(id, window.body);
        StandOutLayoutParams params = getParams(id, window);
        if ((getFlags(id) & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        windowManager.addView(window, params);
        windows.put(id, window);
        return window;
    }

    public final void close(int id) {
        Window window = windows.remove(id);
        if (window != null) {
            windowManager.removeView(window);
        }
    }

    public void updateViewLayout(int id, StandOutLayoutParams params) {
        Window window = windows.get(id);
        if (window != null) {
            windowManager.updateViewLayout(window, params);
        }
    }

    /**
     * Placement of one window, from the top left of the screen. A position of Integer.MAX_VALUE
     * puts the window against the right or bottom edge.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        public StandOutLayoutParams(int id, int width, int height, int xpos, int ypos) {
            super(width, height,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            x = xpos == Integer.MAX_VALUE ? Math.max(0, metrics.widthPixels - width) : xpos;
            y = ypos == Integer.MAX_VALUE ? Math.max(0, metrics.heightPixels - height) : ypos;
        }
    }
}
