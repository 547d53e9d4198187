/*
 * Binds the player screen's views, menu items and menu actions to PlayerActivity fields and
 * handlers, and moves several inherited methods onto the UI thread or a background thread.
 * onCreate swaps in this activity's own view-change notifier, registers the activity with it, runs
 * the inherited onCreate, restores the earlier notifier and then inflates activity_player. Each
 * setContentView variant fires the notifier, which calls onViewChanged to look up views and then
 * afterViews.
 */
package com.draritia.garrinix.ui.player;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.draritia.garrinix.PlayerActivity;
import com.draritia.garrinix.R;
import com.draritia.garrinix.control.MapsFragment;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlayerActivity_ extends PlayerActivity implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The returned notifier is kept so it can be restored once the inherited onCreate has run,
        // leaving any outer notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Registration must come after the swap so that this activity listens on
        // onViewChangedNotifier_ and not on the notifier that was current before.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate returns, so view fields are still unset
        // while the inherited onCreate runs. This call triggers onViewChanged.
        setContentView(R.layout.activity_player);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every content change reruns onViewChanged, so view fields and the touch listener are
        // rebound to the new hierarchy and afterViews runs again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_player, menu);
        // Menu item fields stay null until the options menu is first created, and findItem gives
        // null for an id missing from menu_player.
        sizeMenuItem = menu.findItem(R.id.menuSize);
        speedMenuItem = menu.findItem(R.id.menuSpeed);
        archiveMenuItem = menu.findItem(R.id.menuArchive);
        mapTypeMenuItem = menu.findItem(R.id.menuMapType);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onHomeSelected();
            return true;
        } else if (id == R.id.menuSize) {
            onSizeSelected();
            return true;
        } else if (id == R.id.menuArchive) {
            onArchiveSelected();
            return true;
        } else if (id == R.id.menuDelete) {
            onDeleteSelected();
            return true;
        } else if (id == R.id.menuShare) {
            onShareSelected();
            return true;
        } else if (id == R.id.menuMapType) {
            onMapTypeSelected();
            return true;
        } else if (id == R.id.menuSpeed) {
            onSpeedSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final Fragment findFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    @Override
    public void refreshUi() {
        // The inherited refreshUi body is posted to the UI thread with no delay, so it can be
        // called from any thread. Its effect may come after this method returns.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_.super.refreshUi();
            }
        }, 0L);
    }

    @Override
    public void updateUi() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerActivity_.super.updateUi();
            }
        }, 0L);
    }

    @Override
    public void loadInBackground() {
        // Runs the inherited loadInBackground on a BackgroundExecutor thread and returns at once.
        // Any Throwable goes to the default uncaught handler together with the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PlayerActivity_.super.loadInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = hasViews.internalFindViewById(R.id.action_bar_container);
        videoView = hasViews.internalFindViewById(R.id.videoView);
        videoGroup = hasViews.internalFindViewById(R.id.vGroupVideo);
        landscapeGroup = hasViews.internalFindViewById(R.id.vGroupLand);
        portraitGroup = hasViews.internalFindViewById(R.id.vGroupPort);
        videoController = hasViews.internalFindViewById(R.id.mediaController);
        mapView = hasViews.internalFindViewById(R.id.map);
        // The touch listener is set only when the layout has a videoView. Because it returns true,
        // every touch on the video is consumed after onVideoTouch.
        if (videoView != null) {
            videoView.setOnTouchListener((view, event) -> {
                onVideoTouch(event);
                return true;
            });
        }
        MapsFragment supportmapfragment = ((MapsFragment) findFragmentById(R.id.map));
        // afterViews runs last, once all view fields are assigned. Each field is null if its id is
        // absent from the layout.
        afterViews();
    }

}
