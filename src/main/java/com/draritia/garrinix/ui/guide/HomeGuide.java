/*
 * Runs the first screen of the chained tour on top of the home layout. onCreate inflates the
 * layout, stacks a transparent tap-catching overlay above it and queues a help popup for each home
 * button it finds. Overlay taps, popup item clicks and dismissals all lead to showNextGuide, which
 * shows the popups one at a time, each anchored on its button. The started flag is true between
 * onStart and onStop and gates both advancing and the delayed first step. An empty queue or a
 * stopped screen hands over to CamcorderGuide.
 */
package com.draritia.garrinix.ui.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.R;
import com.draritia.garrinix.ui.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.GuideStep;
import unnamed.HelpItem;
import unnamed.HelpPopup;

public class HomeGuide extends HomeActivity implements View.OnClickListener, HelpPopup.OnDismissListener, HelpPopup.OnItemClickListener {
    /**
     * Steps in button order (record, snap, video, gallery, settings, exit), consumed from the
     * front. The field is protected, so subclasses share the same queue.
     */
    protected List<GuideStep> guideSteps;
    protected FrameLayout overlay;

    /**
     * Keeps pointing at the last shown popup after it is dismissed, which is why onClick advances
     * directly only on the very first tap.
     */
    protected HelpPopup currentHelp;
    protected boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout fl = new FrameLayout(this);
        // Inflated without a parent so it can sit below the overlay inside the new FrameLayout.
        // Every step looks up its button in this view tree.
        View homeLayout = getLayoutInflater().inflate(R.layout.home_layout, null);
        fl.addView(homeLayout);

        // transparent layer on top of the home layout that catches taps
        overlay = new FrameLayout(this);
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setOnClickListener(this);
        fl.addView(overlay);
        setContentView(fl);

        guideSteps = new ArrayList<>();

        // Each button missing from the layout is skipped, so the tour has between zero and six
        // steps.
        View buttonRecord = homeLayout.findViewById(R.id.buttonRecord);
        if (buttonRecord != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_record), getResources().getDrawable(R.drawable.ic_help)));
            actionHelp.setOnItemClickListener(this);
            actionHelp.setOnDismissListener(this);
            guideSteps.add(new GuideStep(buttonRecord, actionHelp));
        }

        View buttonSnap = homeLayout.findViewById(R.id.buttonSnap);
        if (buttonSnap != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_snap), getResources().getDrawable(R.drawable.ic_help)));
            actionHelp.setOnItemClickListener(this);
            actionHelp.setOnDismissListener(this);
            guideSteps.add(new GuideStep(buttonSnap, actionHelp));
        }

        View buttonVideo = homeLayout.findViewById(R.id.buttonVideo);
        if (buttonVideo != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_video), getResources().getDrawable(R.drawable.ic_help)));
            actionHelp.setOnItemClickListener(this);
            actionHelp.setOnDismissListener(this);
            guideSteps.add(new GuideStep(buttonVideo, actionHelp));
        }

        View buttonGallery = homeLayout.findViewById(R.id.buttonGallery);
        if (buttonGallery != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_gallery), getResources().getDrawable(R.drawable.ic_help)));
            actionHelp.setOnItemClickListener(this);
            actionHelp.setOnDismissListener(this);
            guideSteps.add(new GuideStep(buttonGallery, actionHelp));
        }

        View buttonSettings = homeLayout.findViewById(R.id.buttonSettings);
        if (buttonSettings != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_settings), getResources().getDrawable(R.drawable.ic_help)));
            actionHelp.setOnItemClickListener(this);
            actionHelp.setOnDismissListener(this);
            guideSteps.add(new GuideStep(buttonSettings, actionHelp));
        }


        View buttonExit = homeLayout.findViewById(R.id.buttonExit);
        if (buttonExit != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_exit), getResources().getDrawable(R.drawable.ic_help)));
            actionHelp.setOnItemClickListener(this);
            actionHelp.setOnDismissListener(this);
            guideSteps.add(new GuideStep(buttonExit, actionHelp));
            // start the first step automatically if the user hasn't tapped yet
            buttonExit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked after 3000 ms. A tap that already showed a popup, a stopped screen
                    // or a finishing activity each prevent the automatic start.
                    if (started && !isFinishing() && currentHelp == null) {
                        showNextGuide();
                    }
                }
            }, 3000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // The toast is shown on every start, including when the user returns to this screen.
        AutoApplication.showToast(R.string.toast_guide_home);
        // Cancels the inherited pendingTask, if one is set, while the guide is on screen.
        if (pendingTask != null)
            pendingTask.cancel();
    }

    @Override
    protected void onStop() {
        // Cleared before the superclass stop, so a dismissal arriving later leaves the screen
        // instead of showing the next popup.
        started = false;
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // A shown popup advances through onDismiss; only the first tap advances here.
        if (currentHelp != null) {
            currentHelp.dismiss();
        } else {
            showNextGuide();
        }
    }

    @Override
    public void onDismiss() {
        // Every dismissal advances, so item clicks and overlay taps only need to dismiss.
        showNextGuide();
    }

    @Override
    public void onItemClick(HelpPopup popup, View actionView, int position, int actionId) {
        if (currentHelp != null) {
            currentHelp.dismiss();
        }
    }

    /**
     * Example: with two buttons found, the first two calls show their popups, and the third finds
     * the queue empty and opens CamcorderGuide.
     */
    synchronized void showNextGuide() {
        if (currentHelp != null) {
            currentHelp.dismiss();
        }

        if (guideSteps.isEmpty() || !started) {
            Intent intent = new Intent(this, CamcorderGuide.class);
            // The transition override follows startActivity directly so that the slide animation
            // applies to this hand-over.
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.article_detail_old_out);
        } else {
            // Removing the head means a step that has been shown is never shown again for the life
            // of this activity.
            GuideStep item = guideSteps.remove(0);
            currentHelp = item.popup;
            currentHelp.show(item.view);
        }
    }
}
