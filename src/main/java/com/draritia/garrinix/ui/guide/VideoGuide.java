/*
 * Runs the third screen of the chained tour over the video list layout. onCreate stacks a
 * transparent tap-catching overlay over the list and queues help popups for the list anchor and
 * the two menu buttons. onStart fills the list through the overridden refreshList with three fixed
 * VideoModel entries. Taps, popup item clicks and dismissals advance through showNextGuide one
 * step at a time. The started flag is true between onStart and onStop and gates advancing and the
 * delayed first step. An empty queue or a stopped screen hands over to SettingsGuide.
 */
package com.draritia.garrinix.ui.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.R;
import com.draritia.garrinix.provider.model.VideoModel;
import com.draritia.garrinix.ui.video.VideoListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.GuideStep;
import unnamed.HelpItem;
import unnamed.HelpPopup;
import unnamed.VideoAdapter;

public class VideoGuide extends VideoListActivity implements View.OnClickListener, HelpPopup.OnDismissListener, HelpPopup.OnItemClickListener {
    FrameLayout overlay;
    boolean started = false;

    List<GuideStep> guideSteps;
    HelpPopup currentHelp;
    LinearLayout menuLayout;
    Button buttonArchiveSelected;
    Button buttonEraseSelected;


    /**
     * Volatile reference to a synchronized list that the adapter shares. refreshList clears and
     * refills it in place, so the adapter keeps seeing the same list object.
     */
    volatile List<VideoModel> videos;
    /**
     * Created by the first refreshList and reused afterwards, so later refreshes only notify it.
     */
    VideoAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout fl = new FrameLayout(this);
        // Inflated without a parent so it can sit below the overlay. The views looked up next come
        // from this tree once setContentView has run.
        View videoLayout = getLayoutInflater().inflate(R.layout.video_layout, null);
        fl.addView(videoLayout);

        // transparent layer on top of the video list that catches taps
        overlay = new FrameLayout(this);
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setOnClickListener(this);
        fl.addView(overlay);
        setContentView(fl);


        // The two menu buttons are looked up inside this layout and later serve as popup anchors.
        menuLayout = (LinearLayout) findViewById(R.id.lLayoutMenu);
        buttonArchiveSelected = (Button) menuLayout.findViewById(R.id.buttonArchiveSelected);
        buttonEraseSelected = (Button) menuLayout.findViewById(R.id.buttonEraseSelected);

        guideSteps = new ArrayList<GuideStep>();
        View view = findViewById(R.id.viewAnchor);
        // Both list steps anchor on the same view, so the two list texts appear one after the
        // other in the same place.
        if (view != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.setOnItemClickListener(VideoGuide.this);
            actionHelp.setOnDismissListener(VideoGuide.this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_list), getResources().getDrawable(R.drawable.ic_help), this));
            guideSteps.add(new GuideStep(view, actionHelp));

            HelpPopup actionHelp1 = new HelpPopup(this);
            actionHelp1.setOnItemClickListener(VideoGuide.this);
            actionHelp1.setOnDismissListener(VideoGuide.this);
            actionHelp1.addItem(new HelpItem(getString(R.string.guide_list_1), getResources().getDrawable(R.drawable.ic_help), this));
            guideSteps.add(new GuideStep(view, actionHelp1));
        }

        if (menuLayout != null) {
            HelpPopup actionHelp = new HelpPopup(this);
            actionHelp.addItem(new HelpItem(getString(R.string.guide_menu), getResources().getDrawable(R.drawable.ic_help), this));
            actionHelp.setOnItemClickListener(VideoGuide.this);
            actionHelp.setOnDismissListener(VideoGuide.this);
            // The menu step is anchored on the erase button and is shown before the archive step.
            guideSteps.add(new GuideStep(buttonEraseSelected, actionHelp));

            HelpPopup actionHelp1 = new HelpPopup(this);
            actionHelp1.addItem(new HelpItem(getString(R.string.guide_archive), getResources().getDrawable(R.drawable.ic_help), this));
            actionHelp1.setOnItemClickListener(VideoGuide.this);
            actionHelp1.setOnDismissListener(VideoGuide.this);
            guideSteps.add(new GuideStep(buttonArchiveSelected, actionHelp1));

            // start the first step automatically if the user hasn't tapped yet
            menuLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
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
        // Runs before started is set, so the list is already filled by the time any step can be
        // shown.
        refreshList(0);
        AutoApplication.showToast(R.string.toast_guide_video);
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Here started is cleared after the superclass stop. A dismissal arriving later takes the
        // hand-over branch in showNextGuide.
        started = false;
    }

    // fills the list with sample entries instead of the real recordings
    @Override
    protected synchronized void refreshList(final int error) {
        // Once the list exists it is cleared rather than replaced, so repeated calls leave exactly
        // three entries instead of growing the list.
        if (videos != null)
            videos.clear();
        else
            videos = Collections.synchronizedList(new ArrayList<VideoModel>());
        // Entries A and C set Type to 'C' and LocationCount to 1, while B leaves both at their
        // defaults, so the three entries differ in those fields.
        VideoModel videoA = new VideoModel();
        videoA.CreatedMillis = System.currentTimeMillis();
        videoA.LocationCount = 1;
        videoA.FileSize = 20000000;
        videoA.Address = "Seoul, Korea";
        videoA.Type = 'C';

        VideoModel videoB = new VideoModel();
        videoB.FileSize = 12345678;
        videoB.CreatedMillis = System.currentTimeMillis() - 3600;
        videoB.Address = "NewYork, US";

        VideoModel videoC = new VideoModel();
        videoC.CreatedMillis = System.currentTimeMillis() - 7200;
        videoC.Address = "Barcelona, Spain";
        videoC.FileSize = 71629879;
        videoC.LocationCount = 1;
        videoC.Type = 'C';

        // Added in the order A, B, C, which is the order the adapter receives them.
        videos.add(videoA);
        videos.add(videoB);
        videos.add(videoC);
        // The first call attaches a new adapter over the list. Later calls only notify it, because
        // it already holds the same list object.
        if (adapter == null) {
            adapter = new VideoAdapter(this, R.layout.video_item, videos);
            setListAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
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

    /**
     * Example: with the anchor and the menu both present, four calls show the two list steps, the
     * erase step and the archive step, and a fifth call opens SettingsGuide.
     */
    synchronized void showNextGuide() {
        if (currentHelp != null) {
            currentHelp.dismiss();
        }

        if (guideSteps.isEmpty() || !started) {
            Intent intent = new Intent(this, SettingsGuide.class);
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.article_detail_old_out);
        } else {
            // Each step is removed once it has been shown, so none repeats.
            GuideStep item = guideSteps.remove(0);
            currentHelp = item.popup;
            currentHelp.show(item.view);
        }
    }
}
