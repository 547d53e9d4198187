package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.model.VideosManager;
import com.draritia.garrinix.ui.home.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The way to the home screen as a returning user takes it: setup answered (which started the
 * trial), permissions granted, videos recorded earlier; the app is launched and Splash opens home.
 */
final class HomeScreen {
    private static ActivityController<HomeActivity> controller;
    private static App prepared;

    private HomeScreen() {
    }

    /** A recorded video of five minutes with its file, in the given group. */
    static Video video(long startAt, int groupId) throws Exception {
        File file = new File(App.getInstance().getContext().getExternalFilesDir(null), startAt + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        Video video = new Video();
        video.startAt = startAt;
        video.stopAt = startAt + 5 * 60 * 1000L;
        video.groupId = groupId;
        video.filePath = file.getPath();
        video.fileSize = file.length();
        return video;
    }

    /** Prepares the phone and a user who answered the setup on the first run; the trial runs. */
    static Application prepare() throws Exception {
        Application app = Start.prepareDevice();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT);
        PrefReader.getPreferences().edit().putBoolean("SHOULD_SHOW_LOGIN", false).putBoolean("KEY_DRAWER_OPENED", true)
                .putBoolean("vjtmxmtmxkxm", false).putString(PrefKeys.speedUnitPref, "3.6")
                .putBoolean(PrefKeys.autoArchivePref, true).putString(PrefKeys.callNumberPref, "911")
                .putBoolean("AUDIO", false).putString(PrefKeys.videoStorageLimitPref, "8000")
                .putString(PrefKeys.recordIntervalPref, "300000").putBoolean(PrefKeys.reportPref, true)
                .putBoolean("xmfkdldjf", true).putLong("vjtmxmalffltm", System.currentTimeMillis())
                .putBoolean(PrefKeys.backgroundRecordPref, false).commit();
        prepared = App.getInstance();
        return app;
    }

    /**
     * Stores the videos, launches the app and returns the home screen that Splash opens (for the
     * user of prepare(), which runs first when this test has not run it).
     */
    static HomeActivity open(Video... videos) throws Exception {
        Application app = prepared == App.getInstance() ? (Application) App.getInstance().getContext() : prepare();
        SetupManager.reset();
        store(videos);
        Start.launch();
        Start.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // the first frames are drawn
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller.get();
    }

    /** The videos as the recorder leaves them: in the database and in the app's list of videos. */
    static void store(Video... videos) {
        App.getInstance().getDaoSession().getVideoDao().insertInTx(videos);
        // the list of videos is a process-wide object: earlier tests in this JVM may have filled it
        VideosManager.INSTANCE.getVideoMap().clear();
        for (Video video : videos) {
            VideosManager.INSTANCE.addVideo(video);
        }
    }

    /** Ends the home screen, as leaving the app does (the fragment leaves the event bus). */
    static void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** What the list shows, top down: a group's date as text, a video as its start time. */
    static List<Object> shown(Activity home) {
        View decor = home.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 2560);
        RecyclerView list = home.findViewById(R.id.recycler);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            shown.add(child instanceof VideoItemView ? (Object) ((VideoItemView) child).video.startAt
                    : ((TextView) child.findViewById(R.id.textGroupDate)).getText().toString());
        }
        return shown;
    }

    /** The video's row in the list, once the list shows it. */
    static VideoItemView itemOf(HomeActivity home, Video video) throws Exception {
        RecyclerView list = home.findViewById(R.id.recycler);
        List<VideoItemView> found = new ArrayList<>();
        Start.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child instanceof VideoItemView && ((VideoItemView) child).video.startAt == video.startAt) {
                    found.add((VideoItemView) child);
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }
}
