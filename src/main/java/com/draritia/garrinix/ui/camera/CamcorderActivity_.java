/*
 * Extends BaseCamcorderActivity to bind its views once content is set, and to run selected calls
 * on the right thread. The overlay and guide methods run directly when called on the main thread;
 * from any other thread they are posted to it. waitForReady and waitForRecordingStop always run
 * their base versions on BackgroundExecutor. onCreate installs this activity's notifier while it
 * registers as a listener, and each setContentView override fires that notifier, which calls
 * onViewChanged to fill the view fields and wire the overlay click.
 */
package com.draritia.garrinix.ui.camera;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.draritia.garrinix.BaseCamcorderActivity;
import com.draritia.garrinix.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class CamcorderActivity_ extends BaseCamcorderActivity
        implements HasViews, OnViewChangedListener {
    /**
     * Owned by this activity, this notifier holds the onViewChanged listener and is fired after
     * each setContentView.
     */
    public final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();
    @Override
    public void hideOverlay() {
        // Comparing with the main looper's thread lets callers on any thread use this method: it
        // runs directly on the UI thread and is posted there otherwise.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.hideOverlay();
        } else {
            // The empty id and zero delay post the call to run as soon as the main thread reaches
            // it.
            UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        CamcorderActivity_.super.hideOverlay();
                    }
                }
            , 0);
        }
    }

    @Override
    public void showOverlay() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showOverlay();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        CamcorderActivity_.super.showOverlay();
                    }
                }
            , 0);
        }
    }

    @Override
    public void waitForRecordingStop() {
        // Returns at once, and the base wait runs on one of the executor's threads instead of the
        // caller's.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CamcorderActivity_.super.waitForRecordingStop();
                } catch (Throwable throwable) {
                    // Any throwable from the task goes to the default uncaught-exception handler,
                    // so it is reported like a crash instead of being lost on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void showGuide(final boolean forceShow) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showGuide(forceShow);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        CamcorderActivity_.super.showGuide(forceShow);
                    }
                }
            , 0);
        }
    }

    @Override
    public void waitForReady() {
        // Uses the same background pattern as waitForRecordingStop, including passing errors to
        // the default handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CamcorderActivity_.super.waitForReady();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaces, and registerViewListener runs while
        // viewChangedNotifier is current, so this activity is registered with it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        registerViewListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The previous notifier is restored after super.onCreate, so view setup outside this
        // activity keeps seeing it.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This setContentView runs after the restore, but the override below fires
        // viewChangedNotifier directly, so onViewChanged still runs here.
        setContentView(R.layout.activity_camcorder);
    }
    public final void registerViewListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the layout has no view with that id, and the field is then
        // left null.
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.action_bar_container);
        previewContainer = (ViewGroup) hasViews.internalFindViewById(R.id.vGroupMain);
        this.overlayContainer = (ViewGroup) hasViews.internalFindViewById(R.id.progress);
        controlsContainer = (ViewGroup) hasViews.internalFindViewById(R.id.vGroupToolbar);
        mapHolder = (ViewGroup) hasViews.internalFindViewById(R.id.vGroupMap);
        progressBar = (ProgressBar) hasViews.internalFindViewById(R.id.barSensor);
        dashboardView = (DashboardView) hasViews.internalFindViewById(R.id.vGroupDashboard);
        addressView = (TextView) hasViews.internalFindViewById(R.id.textAddress);
        ViewGroup overlayContainer = this.overlayContainer;
        // The click listener is attached only when the overlay view was found, and each tap calls
        // refreshProgress.
        if(overlayContainer != null) {
          overlayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              CamcorderActivity_.this.refreshProgress();
            }
          });
        }
        // The screen is kept awake only once the views are bound.
        keepScreenAwake();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notifier fires after super, so the views already exist when onViewChanged looks them
        // up.
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The unchecked cast returns whatever type the caller expects; a wrong type fails with
        // ClassCastException at the caller's assignment.
        return (T)findViewById(id);
    }

}
