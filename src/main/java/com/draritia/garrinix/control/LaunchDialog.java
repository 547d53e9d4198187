/*
 * Dialog-style activity whose Yes button starts recording. If background recording is on and GPS
 * is off, it first detours through the system location settings; if background recording is off,
 * it restarts the app instead. No simply closes. The check box stores the choice in preferences,
 * and onStart replays a stored Yes so the prompt is skipped. The awaitingSettings flag links the
 * settings detour to onActivityResult, which starts recording when the settings screen returns.
 */
package com.draritia.garrinix.control;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.draritia.garrinix.ActivityHelper;
import com.draritia.garrinix.App;
import com.draritia.garrinix.EnvironmentChecker;
import com.draritia.garrinix.Logger2;
import com.draritia.garrinix.PrefKeys;
import com.draritia.garrinix.PrefReader;
import com.draritia.garrinix.R;
import com.draritia.garrinix.recorder.RecordService;

public class LaunchDialog extends Activity {
    public CheckBox checkBox;
    // Set while the location settings opened by Yes are showing; onActivityResult then starts.
    public boolean awaitingSettings;

    public void handleButton(int id) {
        if (id == R.id.buttonNo) {
            if (checkBox.isChecked()) {
                // Ticking the box together with No clears both the auto-start preference and the
                // stored Yes, so onStart will not replay Yes next time.
                PrefKeys.getPreferences().edit().remove(PrefKeys.autoStartPref).remove("ekdlfprxmfjscl").apply();
            }
            finish();
        } else if (id == R.id.buttonYes) {
            if (checkBox.isChecked()) {
                PrefKeys.getPreferences().edit().putBoolean("ekdlfprxmfjscl", true).apply();
            }

            // With background recording on, RecordService is started from here; with it off, the
            // whole app is restarted instead.
            if (PrefReader.getBoolean(PrefKeys.backgroundRecordPref, false)) {
                Boolean gpsEnabled = EnvironmentChecker.INSTANCE.getGpsEnabled(getApplicationContext());
                // A null GPS state counts as off. The settings detour only happens when GPS use is
                // enabled, and that preference defaults to true.
                if (!Boolean.TRUE.equals(gpsEnabled) && PrefReader.getBoolean(PrefKeys.useGpsPref, true)) {
                    App.getInstance().showToast(R.string.dialog_gps_title);
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    awaitingSettings = true;
                    // The dialog stays open here. Request code 128 is matched in onActivityResult,
                    // which starts recording once the settings screen returns.
                    startActivityForResult(intent, 128);
                } else {
                    try {
                        Intent intentRecord = new Intent("com.draritia.garrinix.action.START_RECORD", null, this, RecordService.class);
                        startForegroundService(intentRecord);
                    } catch (Throwable e) {
                        Logger2.error(e);
                    }
                    finish();
                }
            } else {
                ActivityHelper.restartApp(this);
            }
        }
    }

    @Override
    public void finish() {
        // Applies the fast fade to every close, including the ones triggered from handleButton and
        // onActivityResult.
        overridePendingTransition(R.anim.fade_fast_in, R.anim.fade_fast_out);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Recording starts for any result code on this request, whatever the user did in the
        // settings screen.
        if (requestCode == 128) {
            startService(new Intent("com.draritia.garrinix.action.START_RECORD", null, this, RecordService.class));
            finish();
        }
    }

    public void onClick(View view) {
        handleButton(view.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.fade_fast_in, R.anim.fade_fast_out);

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_launch);
        checkBox = findViewById(R.id.check);
    }

    @Override
    public void onStart() {
        super.onStart();

        NotificationManager noti = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification with id 33555 each time the dialog starts.
        noti.cancel(33555);

        // Runs on every start, after onCreate has set checkBox, which handleButton reads. A
        // remembered Yes therefore skips the prompt, but not again on the return from the
        // location settings, which onActivityResult handles.
        if (!awaitingSettings && PrefReader.getBoolean("ekdlfprxmfjscl", false)) {
            handleButton(R.id.buttonYes);
        }
    }
}
