/*
 * Subclass of AutoApplication that keeps a static reference to the running application and runs
 * the inherited initInBackground work on the AndroidAnnotations background executor instead of the
 * calling thread.
 */
package com.draritia.garrinix;

import android.annotation.SuppressLint;

import org.androidannotations.api.BackgroundExecutor;

@SuppressLint("Registered")
public final class AutoApplication_ extends AutoApplication {
    private static AutoApplication instance;

    public static AutoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so code reached from the superclass's onCreate can already use
        // getInstance; until then getInstance returns null.
        instance = this;
        initComponents();
        super.onCreate();

    }

    private void initComponents() {
        // nothing to inject
    }

    @Override
    void initInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AutoApplication_.super.initInBackground();
                } catch (final Throwable e) {
                    // Any Throwable from the inherited work goes to the default uncaught exception
                    // handler on the executor thread, so a failure is not swallowed by the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
