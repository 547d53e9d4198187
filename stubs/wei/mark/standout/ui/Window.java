// Stand-in for the StandOut floating-window library (wei.mark.standout, not served by the
// registry): one floating window of a StandOutWindow service. Its content goes into a plain
// frame; with FLAG_BODY_MOVE_ENABLE a drag moves the window, and every touch is reported to the
// service's onMove.
package wei.mark.standout.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;

public class Window extends FrameLayout {
    public final int id;
    public final FrameLayout body;
    private final StandOutWindow service;
    private final int flags;
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;

    public Window(Context context, StandOutWindow service, int id) {
        super(context);
        this.service = service;
        this.id = id;
        this.flags = service.getFlags(id);
        body = new FrameLayout(context);
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public StandOutWindow.StandOutLayoutParams getLayoutParams() {
        return (StandOutWindow.StandOutLayoutParams) super.getLayoutParams();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        StandOutWindow.StandOutLayoutParams params = getLayoutParams();
        if (params == null) {
            return handled;
        }
        if ((flags & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downX = params.x;
                    downY = params.y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    params.x = downX + (int) (event.getRawX() - downRawX);
                    params.y = downY + (int) (event.getRawY() - downRawY);
                    if ((flags & StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) != 0) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        params.x = Math.max(0, Math.min(params.x, metrics.widthPixels - getWidth()));
                        params.y = Math.max(0, Math.min(params.y, metrics.heightPixels - getHeight()));
                    }
                    service.updateViewLayout(id, params);
                    break;
                default:
                    break;
            }
            service.onMove(id, this, this, event);
        }
        return true;
    }
}
