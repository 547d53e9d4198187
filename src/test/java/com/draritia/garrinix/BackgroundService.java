package com.draritia.garrinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.draritia.garrinix.recorder.CamcorderRecorder;
import com.draritia.garrinix.recorder.RecordService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The system's side of background recording: it runs the services the app starts (one
 * RecordService gets every command while it runs), and draws the service's preview window.
 */
final class BackgroundService {
    private static ServiceController<RecordService> controller;

    private BackgroundService() {
    }

    /**
     * Runs the services started so far, in order, half a second apart, as the user's taps come;
     * returns the RecordService that runs, or null.
     */
    static RecordService runStartedServices() throws Exception {
        // the time of the last command is process-wide: an earlier test in this JVM set it on its own clock
        RecordService.lastCommandTime = 0;
        Application app = (Application) App.getInstance().getContext();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (type != RecordService.class) {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } else if (controller == null) {
                controller = Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
            } else {
                controller.withIntent(intent).startCommand(0, 2);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller == null ? null : controller.get();
    }

    /** The preview window is drawn: its TextureView gets a surface, the camera opens and recording starts. */
    static void drawPreview(RecordService service) throws InterruptedException {
        Start.waitFor(() -> service.previewController != null && service.previewController.getView().isAttachedToWindow()
                && ((TextureView) service.previewController.getView()).getSurfaceTextureListener() != null);
        TextureView preview = (TextureView) service.previewController.getView();
        preview.setSurfaceTexture(new SurfaceTexture(0));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 512, 288);
        waitForRecording(true);
    }

    /** Runs the phone's clock until recording runs or has stopped (the preview retries every 50 ms). */
    static void waitForRecording(boolean recording) throws InterruptedException {
        Start.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return CamcorderRecorder.isRecording() == recording;
        });
    }

    /** Taps a button of a notification's views. */
    static void tap(RemoteViews views, int id) {
        Context app = App.getInstance().getContext();
        views.apply(app, new FrameLayout(app)).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system ends the service. */
    static void close() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }
}
