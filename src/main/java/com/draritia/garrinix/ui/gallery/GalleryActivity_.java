/*
 * Concrete gallery activity that registers itself on its own view notifier during onCreate, sets
 * activity_gallery as its layout, and on that view change binds gridView and toolbar before
 * calling afterViews. showImages is sent to the UI thread, while openVideo, refresh and openImage
 * run the base class logic on the background executor, with any Throwable passed to the default
 * uncaught exception handler. Those three therefore return at once, before their work has
 * finished.
 */
package com.draritia.garrinix.ui.gallery;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.draritia.garrinix.BaseGalleryActivity;
import com.draritia.garrinix.R;
import com.draritia.garrinix.model.Image;
import com.draritia.garrinix.model.Video;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class GalleryActivity_ extends BaseGalleryActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        // Registration happens while viewChangedNotifier_ is the current notifier, so the listener
        // attaches to this activity's notifier rather than another one.
        this.registerListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the previous notifier is restored; the override below still notifies
        // viewChangedNotifier_ directly, which triggers onViewChanged and afterViews.
        setContentView(R.layout.activity_gallery);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void registerListener(Bundle savedInstanceState_) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are looked up only after the layout is set, so both fields stay null until
        // setContentView has run.
        this.gridView = (GridView) hasViews.internalFindViewById(R.id.gridView);
        this.toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        afterViews();
    }

    @Override
    public void showImages(final List<Image> images) {
        // Empty id and zero delay: super.showImages always runs on the main thread, so it can be
        // called from the background tasks below.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GalleryActivity_.super.showImages(images);
            }
        }, 0L);
    }

    @Override
    public void openVideo(final Video video) {
        // Empty id and serial with zero delay means these tasks are not grouped or serialized, so
        // openVideo, refresh and openImage calls may overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    GalleryActivity_.super.openVideo(video);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void refresh() {
        // Runs the base refresh off the main thread; any view update it needs must go through a
        // UI-thread method such as showImages.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    GalleryActivity_.super.refresh();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void openImage(final Image image) {
        // Same background pattern as openVideo; a failure reaches the default uncaught exception
        // handler rather than the caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    GalleryActivity_.super.openImage(image);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
