/*
 * Singleton built by init from the Application, giving static access to the context, resources, a
 * main-looper Handler and a lazily opened database session. getInstance returns null until init
 * has run, so every other member depends on that order. showToast posts through the handler, so it
 * can be called from any thread.
 */
package com.draritia.garrinix;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.draritia.garrinix.model.AutoDbHelper;
import com.draritia.garrinix.model.DaoMaster;
import com.draritia.garrinix.model.DaoSession;

/**
 * Process-wide holder of the application context, the main-thread handler and the database
 * session. AutoApplication calls init first thing in onCreate.
 */
public final class App {
    public static final String DATABASE_NAME = "garrinix-db";

    private static App instance;
    private static boolean debugMode;

    private final Application application;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DaoSession daoSession;

    private App(Application application) {
        this.application = application;
    }

    public static void init(Application application) {
        instance = new App(application);
        // The debug flag starts as the manifest's debuggable bit; setDebugMode can later change
        // it.
        debugMode = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static App getInstance() {
        return instance;
    }

    public static boolean isDebug() {
        return debugMode;
    }

    /**
     * Writes the static field, so isDebug changes for every caller in the process.
     */
    public void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public Context getContext() {
        return application;
    }

    public Resources getResources() {
        return application.getResources();
    }

    /**
     * Synchronized so concurrent first calls open only one helper and session; the first caller's
     * thread pays for opening the writable database.
     */
    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            AutoDbHelper helper = new AutoDbHelper(application, DATABASE_NAME);
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return daoSession;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void showToast(@StringRes int resId) {
        showToast(application.getString(resId));
    }

    public void showToast(CharSequence message) {
        post(() -> Toast.makeText(application, message, Toast.LENGTH_SHORT).show());
    }
}
