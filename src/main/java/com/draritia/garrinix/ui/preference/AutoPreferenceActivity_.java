/*
 * Binds the preference screen's toolbar, drawer views and main preference fragment to
 * AutoPreferenceActivity fields. onCreate swaps in its own notifier, registers itself, runs the
 * inherited onCreate, restores the previous notifier and inflates activity_preference, and that
 * setContentView call fires onViewChanged.
 */
package com.draritia.garrinix.ui.preference;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.draritia.garrinix.AutoPreferenceActivity;
import com.draritia.garrinix.MainPreferenceFragment;
import com.draritia.garrinix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class AutoPreferenceActivity_ extends AutoPreferenceActivity implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        registerViewChangedListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Views are bound only here, after super.onCreate, so the inherited onCreate cannot use
        // them.
        setContentView(R.layout.activity_preference);
    }

    public final void registerViewChangedListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public final Fragment findFragmentById(int id) {
        // Looks only in the framework fragment manager. A fragment held by any other manager is
        // not found, and null is returned.
        return getFragmentManager().findFragmentById(id);
    }


    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        rightDrawer = hasViews.internalFindViewById(R.id.rightDrawer);
        drawerLayout = hasViews.internalFindViewById(R.id.drawerLayout);
        // The cast throws ClassCastException if the fragment at mainFragment has another type, and
        // a missing fragment gives null. afterViews then runs with every field set.
        mainFragment = (MainPreferenceFragment) findFragmentById(R.id.mainFragment);
        afterViews();
    }

}
