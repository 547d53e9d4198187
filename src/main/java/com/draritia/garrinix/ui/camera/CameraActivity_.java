/*
 * Concrete camera activity that injects the CameraController singleton before
 * BaseCameraActivity.onCreate runs and reports every setContentView call through its own
 * OnViewChangedNotifier. During onCreate that notifier is made current and the previous one
 * restored afterwards, so listeners registered while the base class sets up attach to this
 * activity.
 */
package com.draritia.garrinix.ui.camera;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.draritia.garrinix.BaseCameraActivity;
import com.draritia.garrinix.CameraController;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CameraActivity_ extends BaseCameraActivity implements HasViews {

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        // Injection precedes super.onCreate so the base class can use cameraController during its
        // own setup.
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the type the caller expects must match the view with that id, or a
        // ClassCastException appears at the caller.
        return (T) findViewById(id);
    }

    private void injectDependencies(Bundle savedInstanceState_) {
        cameraController = CameraController.getInstance(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after super.setContentView means the hierarchy exists when listeners look up
        // views by id; the other two overloads do the same.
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

}
