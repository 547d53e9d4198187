/*
 * Concrete dashboard view that inflates view_dashboard into itself once, binds seven image and
 * text children to base class fields, wires the record and collision buttons to their click
 * handlers and then calls afterViews. The constructor registers this view as a listener on its own
 * notifier, and onFinishInflate fires that notifier right after inflating, which drives
 * onViewChanged.
 */
package com.draritia.garrinix.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritia.garrinix.BaseDashboardView;
import com.draritia.garrinix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DashboardView_ extends BaseDashboardView
        implements HasViews, OnViewChangedListener {
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DashboardView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerListener();
    }

    @Override
    public void onFinishInflate() {
        // The flag prevents a second inflation if onFinishInflate is called again, which would add
        // the layout's children twice.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_dashboard, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The base onFinishInflate runs after the children are bound and afterViews has run.
        super.onFinishInflate();
    }

    private void registerListener() {
        // Temporarily makes this view's notifier current so the static registration attaches the
        // listener to it, then restores the previous notifier for other code.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        imageSpeedBar = (ImageView) hasViews.internalFindViewById(R.id.imageSpeedBar);
        buttonRecord = (ImageView) hasViews.internalFindViewById(R.id.buttonRecord);
        buttonCollision = (ImageView) hasViews.internalFindViewById(R.id.buttonCollision);
        imageOrientation = (ImageView) hasViews.internalFindViewById(R.id.imageOrientation);
        textDistance = (TextView) hasViews.internalFindViewById(R.id.textDistance);
        textSpeed = (TextView) hasViews.internalFindViewById(R.id.textSpeed);
        textSpeedUnit = (TextView) hasViews.internalFindViewById(R.id.textSpeedUnit);

        // Each button is wired only if the layout contains it; a missing id leaves the field null
        // and that click handler unattached.
        if (buttonRecord != null) {
            buttonRecord.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DashboardView_.this.onRecordClicked(view);
                }
            });
        }

        if (buttonCollision != null) {
            buttonCollision.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DashboardView_.this.onCollisionClicked(view);
                }
            });
        }

        // Called last so afterViews sees every field bound and both click listeners set.
        afterViews();
    }

}
