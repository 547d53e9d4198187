/*
 * Runs the last screen of the chained tour over the settings tabs. onCreate adds a transparent
 * tap-catching overlay to the tab host and queues one help popup per tab, titled from guideTitles
 * in tab order. Taps, item clicks and dismissals advance through showNextGuide. When the queue
 * runs out or the screen has stopped, the activity simply finishes and the tour ends.
 */
package com.draritia.garrinix.ui.guide;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.draritia.garrinix.R;
import com.draritia.garrinix.ui.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.GuideStep;
import unnamed.HelpItem;
import unnamed.HelpPopup;

public class SettingsGuide extends SettingsActivity implements View.OnClickListener, HelpPopup.OnDismissListener, HelpPopup.OnItemClickListener {
    FrameLayout overlay;
    boolean started = false;

    List<GuideStep> guideSteps;
    HelpPopup currentHelp;

    /**
     * One title per tab, by index. The loop below reads entries 0 to 3, so both this array and the
     * tab widget need at least four entries.
     */
    int[] guideTitles = new int[]{R.string.guide_general_settings, R.string.guide_sensor_settings, R.string.guide_record_setttings, R.string.guide_information};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();

        // transparent layer on top of the tabs that catches taps
        overlay = new FrameLayout(this);
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setOnClickListener(this);
        // The overlay, the step list and the delayed start are all set up only when a tab host
        // exists.
        if (tabHost != null) {
            tabHost.addView(overlay);
            guideSteps = new ArrayList<GuideStep>();
            for (int i = 0; i < 4; i++) {
                HelpPopup actionHelp = new HelpPopup(this);
                actionHelp.addItem(new HelpItem(getString(guideTitles[i]), getResources().getDrawable(R.drawable.ic_help), this));
                actionHelp.setOnItemClickListener(SettingsGuide.this);
                actionHelp.setOnDismissListener(SettingsGuide.this);
                // Each popup anchors on the tab widget child with the same index as its title.
                guideSteps.add(new GuideStep(getTabWidget().getChildAt(i), actionHelp));
            }

            // start the first step automatically if the user hasn't tapped yet
            tabHost.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 3000 ms the first step shows by itself, unless a tap already opened
                    // one or the screen is stopped or finishing.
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
        // showNextGuide shows a step only while this flag is true, which holds only while the
        // screen is visible.
        started = true;
    }

    @Override
    protected void onStop() {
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
        showNextGuide();
    }

    @Override
    public void onItemClick(HelpPopup popup, View actionView, int position, int actionId) {
        if (currentHelp != null) {
            currentHelp.dismiss();
        }

    }

    synchronized void showNextGuide() {
        if (currentHelp != null) {
            currentHelp.dismiss();
        }

        // No next screen follows: an empty queue or a stopped screen just finishes the activity.
        if (guideSteps.isEmpty() || !started) {
            finish();
        } else {
            GuideStep item = guideSteps.remove(0);
            currentHelp = item.popup;
            currentHelp.show(item.view);
        }
    }
}
