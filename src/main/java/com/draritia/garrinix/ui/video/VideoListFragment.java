/*
 * Lists the recorded videos held by VideoRegistry, filtered by a menu id, with a contextual action
 * mode for archiving, uploading or erasing selected videos and an action bar subtitle showing
 * storage used and free. loadVideos builds a sorted, filtered copy on a ThreadGuest background
 * task, then on the UI thread copies it into videoList, which the adapter shares, and calls run()
 * to create or refresh the adapter. selectedVideos is the shared selection, and each load empties
 * it and clears the isSelected flags of its models. Most actions finish by reloading with
 * currentFilter, and the ad view is resumed in onStart and paused in onStop.
 */
package com.draritia.garrinix.ui.video;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.draritia.android.concurrent.ThreadGuest;
import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.R;
import com.draritia.garrinix.control.AutoAdView;
import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.VideoRegistry;
import com.draritia.garrinix.DialogUtils;
import com.draritia.garrinix.BaseListFragment;
import com.draritia.garrinix.VideoListAdapter;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.DeviceStatus;
import com.draritia.garrinix.MediaScanner;
import com.draritia.garrinix.AppInitializer;
import com.draritia.garrinix.BaseCardAdapter;
import com.draritia.garrinix.AnimatedCardAdapter;
import com.draritia.garrinix.provider.model.VideoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListFragment extends BaseListFragment implements DialogInterface.OnCancelListener, Runnable {

    /**
     * Menu item id of the active filter; loadVideos overwrites it, so later reloads reuse the last
     * filter.
     */
    public int currentFilter = R.id.menuFilterAll;
    AlertDialog deleteAllDialog;
    AlertDialog eraseDialog;
    AutoAdView adView;
    boolean isLoading;
    /**
     * Returns the live map rather than a copy, so callers that add or remove entries change the
     * selection this fragment acts on.
     */
    public Map<Long, VideoModel> getSelectedVideos() {
        return selectedVideos;
    }
    List<VideoModel> videoList;
    HashMap<Long, VideoModel> selectedVideos;
    VideoListActivity activity;
    VideoListAdapter adapter;
    public ListView listView;
    boolean headerAdShown;
    ActionMode actionMode;
    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            activity.getMenuInflater().inflate(R.menu.action_video_list, menu);
            DialogUtils.applyMenuStyle(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu inflated in onCreateActionMode
            // was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
            // Stays false only when selectedVideos is null; once a selection map exists, every
            // item, including unknown ids, is reported as handled.
            boolean result = false;
            if (selectedVideos != null) {
                switch (item.getItemId()) {
                    case R.id.menuArchiveSelected:
                        setArchivedSelected(selectedVideos.values(), true);
                        result = true;
                        break;
                    case R.id.menuNotArchiveSelected:
                        setArchivedSelected(selectedVideos.values(), false);
                        result = true;
                        break;
                    case R.id.menuUpload:
                        uploadSelected(selectedVideos.values());
                        result = true;
                        break;
                    case R.id.menuEraseSelected:
                        eraseSelected(selectedVideos.values());
                        result = true;
                        break;
                    default:
                        result = true;
                        break;
                }
            }

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            // Closing the contextual bar reloads the list, which also empties the selection.
            loadVideos(currentFilter);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (VideoListActivity) getActivity();
        listView = getListView();
        listView.setFastScrollEnabled(true);
        // When a list header is added, the ad space is reserved by making the header taller;
        // headerAdShown tells onStart not to pad the list as well.
        if (DialogUtils.shouldAddListHeader(getActivity(), true)) {
            headerAdShown = true;
            View topPadding = AppInitializer.addHeaderView(getActivity(), listView);
            if (shouldShowAd()) {
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) topPadding.getLayoutParams();
                params.height += getResources().getDimensionPixelSize(R.dimen.ad_view_height);
                topPadding.setLayoutParams(params);
            }
        }

        loadVideos(currentFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((NotificationManager) AutoApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(39188);

        if (shouldShowAd()) {
            adView = (AutoAdView) getActivity().findViewById(R.id.autoAdView);
            if (adView != null) {
                adView.resumeAd();
                // Without a header, a top padding equal to the ad height keeps the first rows from
                // sitting under the ad view.
                if (!headerAdShown) {
                    int adSize = getResources().getDimensionPixelSize(R.dimen.ad_view_height);
                    listView.setPadding(0, adSize, 0, 0);
                }
            }
        }
    }

    boolean shouldShowAd() {
        return !AppPrefs.isAdRemoved(getActivity());
    }

    void reloadList() {
        loadVideos(currentFilter);
    }

    synchronized public void loadVideos(final int filter) {
        // A call made while a load is running is dropped, not queued; isLoading is cleared only in
        // run(), after the adapter has been updated.
        if (!isLoading) {
            isLoading = true;
            currentFilter = filter;

            new ThreadGuest() {
                @Override
                public Object run(long waitTime) {
                    // the list is filled here and handed to the adapter's list on the UI thread
                    final List<VideoModel> loaded = new ArrayList<VideoModel>();
                    // Created once and kept, because the adapter holds this same list object.
                    if (videoList == null) {
                        videoList = Collections.synchronizedList(new ArrayList<VideoModel>());
                    }

                    // The models are shared with VideoRegistry, so their isSelected flags must be
                    // reset here or they would still show as selected after the reload.
                    if (selectedVideos == null || selectedVideos.size() <= 0) {
                        selectedVideos = new HashMap<Long, VideoModel>();
                    } else {
                        for (VideoModel video : selectedVideos.values()) {
                            video.isSelected = false;
                        }
                        selectedVideos.clear();
                    }

                    // Archive keeps videos with IsKept set, collision keeps Type 'C', standard
                    // keeps every other type, and any unknown id falls through to all videos.
                    switch (filter) {
                        case R.id.menuFilterArchive:
                            for (VideoModel model : VideoRegistry.getVideos().values()) {
                                if (model.IsKept) {
                                    loaded.add(model);
                                }
                            }
                            break;
                        case R.id.menuFilterCollision:
                            for (VideoModel model : VideoRegistry.getVideos().values()) {
                                if (model.Type == 'C') {
                                    loaded.add(model);
                                }
                            }
                            break;
                        case R.id.menuFilterStandard:
                            for (VideoModel model : VideoRegistry.getVideos().values()) {
                                if (model.Type != 'C') {
                                    loaded.add(model);
                                }
                            }
                            break;
                        case R.id.menuFilterAll:
                        default:
                            loaded.addAll(VideoRegistry.getVideos().values());
                            break;
                    }

                    // Sorts by VideoModel's natural ordering.
                    Collections.sort(loaded);
                    // If the list view does not exist yet, nothing is posted, so run() is never
                    // called and isLoading stays set.
                    if (listView != null) {
                        AutoApplication.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                videoList.clear();
                                videoList.addAll(loaded);
                                VideoListFragment.this.run();
                            }
                        });
                    }

                    // The media scan runs on the background thread after the UI update is posted,
                    // and any failure is only logged.
                    try {
                        MediaScanner.scan();
                    } catch (Throwable e) {
                        Logger.w(e);
                    }
                    return null;
                }
            }.execute();
        }
    }

    public void run() {
        // Skips all work if the fragment is detached, which includes leaving isLoading set.
        if (getActivity() != null && isAdded()) {
            if (adapter == null) {
                // The first call wraps the adapter in an AnimatedCardAdapter and shows the list;
                // later calls only notify, because videoList was filled in place.
                adapter = new VideoListAdapter(this, videoList);
                final BaseCardAdapter animCardArrayAdapter = new AnimatedCardAdapter(adapter);
                animCardArrayAdapter.setListView(listView);
                setListAdapter(animCardArrayAdapter);
                adapter.setLayoutType(2);
                setListShown(true);
            } else {
                adapter.notifyDataSetChanged();
            }

            if (actionMode != null) {
                // isLoading is still true here, so any reload requested from onDestroyActionMode
                // before it is cleared is skipped rather than starting a second load.
                actionMode.finish();
            }

            updateSpaceSubtitle();
            isLoading = false;
        }
    }

    public void updateActionMode() {
        if (selectedVideos != null) {
            // The action mode is started on the first selected video and finished when the
            // selection becomes empty.
            if (selectedVideos.size() >= 1) {
                if (actionMode == null) {
                    actionMode = activity.startSupportActionMode(actionModeCallback);
                }
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
            }
        }
    }

    void updateSpaceSubtitle() {
        // -1 marks that the record directory gave no value, which selects the DeviceStatus
        // fallback below.
        float free = -1;
        File recordDir = AppPrefs.getRecordDirectory();
        if (recordDir.canWrite()) {
            try {
                // hundredths of a GB, truncated by long division
                free = (Long) File.class.getMethod("getFreeSpace").invoke(recordDir) * 100L / (1024 * 1024 * 1024);
            } catch (Throwable ignored) {
            }
        }

        if (free == -1) {
            free = DeviceStatus.getFreeSpace() * 100L / (1024 * 1024 * 1024);
        }
        // Turns hundredths into gigabytes with two decimal places, so 500 becomes 5.0 and
        // 161,061,273,600 over 1,073,741,824, which is 150, becomes 1.5.
        free = Math.abs(free) / 100;

        long usedSpace = VideoRegistry.getTotalSize();
        // Uses the same hundredths-of-a-GB conversion for the total size of the registered videos.
        float used = usedSpace * 100L / (1024 * 1024 * 1024);
        used = Math.abs(used) / 100;

        activity.getSupportActionBar().setSubtitle(used + "GB " + getText(R.string.space_used) + " / " + free + "GB " + getText(R.string.space_free));
    }

    public void onStop() {
        // Dismisses both dialogs so they are not left attached after the fragment stops.
        DialogUtils.dismissDialog(deleteAllDialog);
        DialogUtils.dismissDialog(eraseDialog);

        // Clears the selection the same way loadVideos does, so no model keeps isSelected set once
        // the screen is left.
        if (selectedVideos != null) {
            for (VideoModel video : selectedVideos.values()) {
                video.isSelected = false;
            }
            selectedVideos.clear();
        }

        if (adView != null) {
            adView.pauseAd();
        }

        super.onStop();
    }

    void uploadSelected(final Collection<VideoModel> videoCol) {
        if (videoCol.size() == 0) {
        	AutoApplication.showToast(R.string.toast_nothing_selected);
        } else {
            for (VideoModel model : videoCol) {
                // Only videos without a YouTube URL are uploaded; each one that already has a URL
                // triggers its own toast.
                if (model.YoutubeUrl == null) {
                    VideoModel.uploadVideo(activity, model);
                } else {
                	AutoApplication.showToast("Already uploaded !");
                }
            }
            loadVideos(currentFilter);
        }
    }

    /**
     * Sets every video in the collection to the requested archive state, saving only those whose
     * IsKept actually changes.
     */
    void setArchivedSelected(final Collection<VideoModel> videoCol, final boolean isArchive) {
        if (videoCol.size() == 0) {
        	AutoApplication.showToast(R.string.toast_nothing_selected);
        } else {
            for (VideoModel model : videoCol) {
                if (model.IsKept != isArchive) {
                    model.IsKept = isArchive;
                    model.update();
                }
            }

            int toastMessage = (isArchive) ? R.string.toast_archive : R.string.toast_archive_not;
            AutoApplication.showToast(toastMessage);

            loadVideos(currentFilter);
        }
    }

    void eraseSelected(final Collection<VideoModel> videoCol) {
        if (videoCol.size() == 0) {
        	AutoApplication.showToast(R.string.toast_nothing_selected);
        } else {
            // Nothing is deleted until the user confirms; videoCol is kept by the listener and
            // read when Yes is pressed.
            AlertDialog.Builder builder = DialogUtils.createEraseSelectedDialogBuilder(activity);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        for (VideoModel model : videoCol) {
                            model.delete();
                        }
                        // Clearing happens after the loop, so if a delete throws part way, earlier
                        // videos are already gone, the failure toast is shown and the selection is
                        // left for the reload to clear.
                        selectedVideos.clear();
                        AutoApplication.showToast(R.string.toast_erase_success);
                    } catch (Exception e) {
                    	AutoApplication.showToast(R.string.toast_erase_fail);
                    }

                    loadVideos(currentFilter);
                }
            });
            eraseDialog = builder.create();
            eraseDialog.show();
        }

    }

    void showDeleteAllDialog() {
        // The dialog is built once and shown again on later calls until it is confirmed.
        if (deleteAllDialog == null) {
            AlertDialog.Builder builder = DialogUtils.createDeleteAllDialogBuilder(activity);
            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean result = VideoModel.deleteAll();
                    // When deleteAll returns false, the list is not reloaded and the
                    // nothing-selected toast is shown.
                    if (result) {
                        loadVideos(currentFilter);
                        updateActionMode();
                        AutoApplication.showToast(R.string.toast_erase_success);
                    } else {
                    	AutoApplication.showToast(R.string.toast_nothing_selected);
                    }
                    // Dropping the reference after confirmation makes the next call build a fresh
                    // dialog.
                    deleteAllDialog = null;
                }
            });
            deleteAllDialog = builder.create();
        }

        deleteAllDialog.show();
    }

    /**
     * Reloads the list when a dialog that uses this fragment as its cancel listener is cancelled.
     */
    public void onCancel(DialogInterface dialog) {
        reloadList();
    }
}
