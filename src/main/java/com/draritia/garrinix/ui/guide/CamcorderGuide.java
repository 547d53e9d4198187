/*
 * Runs the second screen of a chained tour over the camera layout. setupLayout builds the camera
 * views under a full-screen transparent overlay, and onCreate then queues one help popup for each
 * control it found, in a fixed order. Overlay taps, popup item clicks and dismissals all lead to
 * showNextGuide, which takes the head of the queue and shows its popup anchored on that view. The
 * started flag is set in onStart and cleared in onStop, and it gates both the delayed auto-start
 * and showNextGuide. When the queue is empty or the screen has stopped, the tour hands over to
 * VideoGuide.
 */
package com.draritia.garrinix.ui.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.R;
import com.draritia.garrinix.ui.camera.CamcorderViews;

import java.util.ArrayList;
import java.util.List;

import unnamed.GuideStep;
import unnamed.HelpItem;
import unnamed.HelpPopup;

public class CamcorderGuide extends CamcorderViews implements View.OnClickListener, HelpPopup.OnDismissListener, HelpPopup.OnItemClickListener {
    /**
     * Full-screen layer added last, so it sits above the camera layout and receives taps. It also
     * hosts the delayed auto-start, so setupLayout must run before it is used.
     */
    FrameLayout overlay;
    /**
     * True only between onStart and onStop. When it is false, showNextGuide leaves the screen
     * instead of showing another step.
     */
    boolean started = false;

    /**
     * Queue consumed from the front by showNextGuide. Its build order (record, collision, eco
     * drive, speed, switch set, sensor) is the order the user sees.
     */
    List<GuideStep> guideSteps;
    /**
     * Popup of the step on screen. It stays set after dismissal, so once the first step has been
     * shown, overlay taps only dismiss.
     */
    HelpPopup currentHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the step list is built, because it assigns the view fields checked below
        // and the overlay used for the delayed start.
        setupLayout(false);
        guideSteps = new ArrayList<GuideStep>();
        // A control missing from the layout gets no step, so the tour has between zero and six
        // steps. With zero steps, the first advance goes straight to the next screen.
        if (buttonRecord != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_stop), getResources().getDrawable(R.drawable.ic_help), this));
            actionHelp.setOnItemClickListener(CamcorderGuide.this);
            actionHelp.setOnDismissListener(CamcorderGuide.this);
            guideSteps.add(new GuideStep(buttonRecord, actionHelp));
        }
        if (buttonCollision != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_state), getResources().getDrawable(R.drawable.ic_help), this));
            actionHelp.setOnItemClickListener(CamcorderGuide.this);
            actionHelp.setOnDismissListener(CamcorderGuide.this);
            guideSteps.add(new GuideStep(buttonCollision, actionHelp));
        }
        if (imageEcoDrive != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_ecodrive), getResources().getDrawable(R.drawable.ic_help), this));
            actionHelp.setOnItemClickListener(CamcorderGuide.this);
            actionHelp.setOnDismissListener(CamcorderGuide.this);
            guideSteps.add(new GuideStep(imageEcoDrive, actionHelp));
        }
        if (textSpeed != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_speed), getResources().getDrawable(R.drawable.ic_help), this));
            actionHelp.setOnItemClickListener(CamcorderGuide.this);
            actionHelp.setOnDismissListener(CamcorderGuide.this);
            guideSteps.add(new GuideStep(textSpeed, actionHelp));
        }
        if (cameraSwitchSet != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_switch), getResources().getDrawable(R.drawable.ic_help), this));
            actionHelp.setOnItemClickListener(CamcorderGuide.this);
            actionHelp.setOnDismissListener(CamcorderGuide.this);
            guideSteps.add(new GuideStep(cameraSwitchSet, actionHelp));
        }
        if (barSensor != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_sensor), getResources().getDrawable(R.drawable.ic_help), this));
            actionHelp.setOnItemClickListener(CamcorderGuide.this);
            actionHelp.setOnDismissListener(CamcorderGuide.this);
            guideSteps.add(new GuideStep(barSensor, actionHelp));
        }

        // start the first step automatically if the user hasn't tapped yet
        overlay.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after 3000 ms and shows the first step only if no tap has opened a popup
                // yet and the activity is started and not finishing. This keeps it from showing a
                // second step over one the user already opened.
                if (started && !isFinishing() && currentHelp == null) {
                    showNextGuide();
                }
            }
        }, 3000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set only once the step queue exists, so taps and the delayed start can advance only
        // while the screen is visible.
        started = true;
        if(started)
            AutoApplication.showToast(R.string.toast_guide_camera);
    }

    @Override
    protected void onStop() {
        // Cleared before the superclass stop, so any dismissal that arrives afterwards sends
        // showNextGuide down its leave-the-screen branch.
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
        // Every dismissal advances to the next step, whether it came from an overlay tap, an item
        // click or the popup itself.
        showNextGuide();
    }

    @Override
    public void onItemClick(HelpPopup popup, View actionView, int position, int actionId) {
        // Only dismisses; advancing is left to onDismiss, so one click moves forward by a single
        // step.
        if (currentHelp != null) {
            currentHelp.dismiss();
        }
    }

    /**
     * Example: with three steps queued, the first three calls show them in order, and the fourth
     * finds the list empty and hands over to VideoGuide.
     */
    synchronized void showNextGuide() {
        if (currentHelp != null) {
            currentHelp.dismiss();
        }

        if (guideSteps.isEmpty() || !started) {
            // Also taken when the screen has stopped, so a late dismissal moves the tour on
            // instead of showing a popup on a hidden screen. The transition override follows
            // startActivity directly so that the slide animation applies to this switch.
            Intent intent = new Intent(this, VideoGuide.class);
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.article_detail_old_out);
        } else {
            // remove(0) consumes the step, so each step is shown at most once.
            GuideStep item = guideSteps.remove(0);
            currentHelp = item.popup;
            currentHelp.show(item.view);
        }
    }

    /**
     * The start argument is not read. The method builds the view tree and fills the inherited view
     * fields that onCreate relies on.
     */
    protected synchronized void setupLayout(boolean start) {
        FrameLayout fl = new FrameLayout(this);
        // Inflated without a parent and wrapped in a FrameLayout, so the overlay can be stacked on
        // top of it as a sibling.
        ViewGroup vGroup = (ViewGroup) getLayoutInflater().inflate(
                R.layout.camera_layout, null);
        fl.addView(vGroup);

        // transparent layer on top of the camera layout that catches taps
        overlay = new FrameLayout(this);
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setOnClickListener(this);
        fl.addView(overlay);
        setContentView(fl);

        // Fills fields inherited from CamcorderViews; onCreate checks each of them for null to
        // decide which steps exist.
        buttonRecord = (ImageView) vGroup
                .findViewById(R.id.buttonRecord);

        buttonCollision = (ImageView) vGroup
                .findViewById(R.id.buttonCollision);

        imageEcoDrive = (ImageView) vGroup
                .findViewById(R.id.imageEcoDrive);

        textSpeed = (TextView) vGroup
                .findViewById(R.id.textSpeed);

        barSensor = (ProgressBar) vGroup.findViewById(R.id.barSensor);

        cameraSwitchSet = (LinearLayout) vGroup.findViewById(R.id.cameraSwitchSet);
        // Hides the settings group during the tour. The lookup result is used without a null
        // check, so the layout must contain this id.
        vGroup.findViewById(R.id.vGroupSettings).setVisibility(View.GONE);
    }
}
