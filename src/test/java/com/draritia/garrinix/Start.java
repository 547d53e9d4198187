package com.draritia.garrinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.startup.AppInitializer;
import androidx.work.Configuration;
import androidx.work.WorkManagerInitializer;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.draritia.garrinix.control.MapsFragment;
import com.draritia.garrinix.model.VideosManager;
import com.draritia.garrinix.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * The app's start as a launcher does it, on a phone with the Play Store and with the app's servers
 * served by the stand-in server: the Application that the manifest names, the MAIN/LAUNCHER
 * activity resolved through the package manager, then launched.
 */
public final class Start {
    public static final String ANDROID_ID = "5ac0ffee12345678";
    public static StubServer server;
    private static Application preparedApp;

    private Start() {
    }

    /** The device has its ANDROID_ID, the Play Store app is installed, and the SERVER_URL setting points at the stand-in server. */
    public static Application prepareDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (preparedApp == app) {
            return app;
        }
        preparedApp = app;
        // each test is a new process of the app: the process-wide lists start empty
        VideosManager.INSTANCE.getVideoMap().clear();
        SetupManager.reset();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ActivityInfo store = new ActivityInfo();
        store.packageName = "com.android.vending";
        store.name = "com.android.vending.AssetBrowserActivity";
        ResolveInfo storeInfo = new ResolveInfo();
        storeInfo.activityInfo = store;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")), storeInfo);
        // the system starts the manifest's providers (WorkManager's start-up among them) with the app
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        if (server == null) {
            server = StubServer.start();
        }
        PrefReader.getPreferences().edit().putString("SERVER_URL", server.getUrl()).commit();
        return app;
    }

    /** The phone has Google Play services and the Play Store, so the maps are shown. */
    public static void installPlayServices() {
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // checked once per process: an earlier test in this JVM may have checked without them
        MapsFragment.googlePlayAvailable = null;
    }

    /**
     * Gives this test's app a WorkManager of its own, made as work-testing's WorkManagerTestInitHelper
     * (not served) makes it: an in-memory database, tasks and workers run at once on the calling
     * thread (a worker itself is started from the main looper). The one that the start-up provider
     * made belongs to the first test of the JVM and its app; the returned Runnable puts it back.
     */
    public static Runnable useTestWorkManager() {
        if (WorkManagerImpl.getInstance() == null) {
            // the first test of the JVM: the start-up provider's WorkManager is made now, so that
            // there is one to put back (the provider then passes it over as made)
            AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(WorkManagerInitializer.class);
        }
        WorkManagerImpl previous = WorkManagerImpl.getInstance();
        Executor direct = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        return () -> {
            if (previous != null) {
                WorkManagerImpl.setDelegate(previous);
            }
        };
    }

    /** Launches the launcher's activity, and returns the activity that shows once the start settles. */
    public static Activity launch() throws Exception {
        Application app = prepareDevice();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        ActivityInfo info = launchers.get(0).activityInfo;
        main.setComponent(new ComponentName(info.packageName, info.name));
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, main).setup().get();
    }

    /** Runs the main looper until the condition holds (the app's own threads post to it), or fails. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Saves a PNG of the activity's window under target/screens/ (native graphics mode). */
    public static File shot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
