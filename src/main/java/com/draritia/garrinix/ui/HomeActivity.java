/*
 * Runs the app's home screen: it sets the version subtitle, routes the record, snap, video,
 * gallery, settings and exit buttons, and switches between pro and regular branding and ads.
 * onCreate starts background work that registers a license receiver, loads defaults, checks for
 * saved presets and may notify the Wi-Fi receiver. checkPreferenceList sets the shared
 * hasPreferenceList flag, which the auto-start thread in onStart polls before it decides whether
 * to call startRecording. onStart also stops a running recording service, clears a notification,
 * may show a location prompt, and loads an ad once more than a day has passed since a stored
 * timestamp. finish can send the user back to location settings if the prompt had earlier taken
 * them there.
 */
package com.draritia.garrinix.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.draritia.android.concurrent.ThreadGuest;
import com.draritia.android.log.LogByCodeLab;
import com.draritia.android.service.ServiceUtil;
import com.draritia.android.util.StopWatch;
import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.AutoIntent;
import com.draritia.garrinix.R;
import com.draritia.garrinix.control.AutoAdView;
import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.VideoRegistry;
import com.draritia.garrinix.DialogUtils;
import com.draritia.garrinix.BaseActivity;
import com.draritia.garrinix.GuideOverlay;
import com.draritia.garrinix.PresetStore;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.DeviceStatus;
import com.draritia.garrinix.DialogOptions;
import com.draritia.garrinix.MessageDialog;
import com.draritia.garrinix.DialogStyle;
import com.draritia.garrinix.receiver.RecordReceiver;
import com.draritia.garrinix.receiver.WifiEventReceiver;
import com.draritia.garrinix.service.CertService;
import com.draritia.garrinix.service.RecordService;
import com.draritia.garrinix.ui.start.StartActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {
    /**
     * Used as a prefix for the lifecycle debug log lines.
     */
    static final String logTag = HomeActivity.class.getSimpleName();

    protected AutoAdView adView;
    protected SharedPreferences prefs;
    /**
     * Three states: null until checkPreferenceList runs on the onCreate background thread, then
     * true or false. It is volatile because a different background thread in onStart polls it
     * until it is no longer null.
     */
    volatile Boolean hasPreferenceList = null;
    protected MessageDialog gpsDialog;
    /**
     * Counts back presses over the activity's lifetime; onBackPressed lets only the third and
     * later presses through.
     */
    int backPressCount = 0;
    /**
     * Assigned inside the background thread, so it can still be null when onDestroy runs;
     * onDestroy checks for that before unregistering.
     */
    BroadcastReceiver licenseReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);
        adView = (AutoAdView) findViewById(R.id.autoAdView);
        prefs = AppPrefs.getPreferences();
        DialogUtils.setupActivity(this, true);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);

        try {
            PackageManager manager = getPackageManager();
            // Flags of 0 ask only for basic package info; versionName gives a subtitle such as
            // "Welcome! v" + "2.1".
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            actionBar.setSubtitle("Welcome! v" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e);
        }

        new ThreadGuest() {
            @Override
            public Object run(long waitTimeMillis) {
                // After the RecordReceiver base handling, the "Result" extra is read with -1 as
                // its default, so a missing extra takes the default branch.
                licenseReceiver = new RecordReceiver(){
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        super.onReceive(context, intent);
                        int result = intent.getIntExtra("Result", -1);

                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            switch (result) {
                                // Only a result of 0 switches to the pro title and icon and hides
                                // the ad; any other value, including -1, restores the regular
                                // title and icon.
                                case 0:
                                    actionBar.setTitle(R.string.app_name_pro);
                                    actionBar.setIcon(R.drawable.ic_launcher_pro);
                                    if(adView != null){
                                        adView.setVisibility(View.GONE);
                                    }
                                    break;
                                default:
                                    actionBar.setTitle(R.string.app_name);
                                    actionBar.setIcon(R.drawable.ic_launcher);

                            }
                        }                    }
                };
                // The filter matches only the license action, so this receiver ignores all other
                // broadcasts.
                registerReceiver(licenseReceiver, new IntentFilter("com.draritia.garrinix.action.LICENSE"));
                Context context = getApplicationContext();
                AppPrefs.loadDefaults();

                // If storage is unavailable, a toast is shown and the activity is asked to close.
                if (DeviceStatus.isStorageAvailable() == false) {
                    AutoApplication.showToast(R.string.no_storage);
                    finish();
                }
                //사용자가 설정한 프리셋 설정.
                checkPreferenceList();
                VideoRegistry.refresh();
                // 와이파이 이벤트 Receiver 호출
                boolean isWifiMode = AppPrefs.getBoolean("dhxhdjqfhem", false);
                // The flag under key "dhxhdjqfhem" defaults to false; only when it is true is an
                // explicit broadcast sent to WifiEventReceiver through the application context.
                if(isWifiMode){
                    sendBroadcast(new Intent(context, WifiEventReceiver.class));
                }

                return null;
            }
        }.execute();
    }

    void checkPreferenceList(){
        // A null result and an empty list both count as having no presets.
        List<PresetStore.Preset> preferenceList = PresetStore.loadPresets(this);
        if(preferenceList != null && preferenceList.isEmpty() == false) {
            hasPreferenceList = true;
            // The flag is set before the launch is posted, so the onStart waiter sees true and
            // skips auto-recording. StartActivity is started on the UI thread because this method
            // runs on a background thread.
            AutoApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(HomeActivity.this, StartActivity.class);
                    startActivity(intent);
                    HomeActivity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.article_detail_old_out);
                }
            });
        }else{
            hasPreferenceList = false;
        }
    }

    void showGuide(boolean forceShow){
        ArrayList<GuideOverlay.GuideItem> items = new ArrayList<GuideOverlay.GuideItem>();
        items.add(new GuideOverlay.GuideItem(R.id.buttonRecord, getString(R.string.guide_record)));
        items.add(new GuideOverlay.GuideItem(R.id.buttonSnap, getString(R.string.guide_snap)));
        items.add(new GuideOverlay.GuideItem(R.id.buttonVideo, getString(R.string.guide_video)));
        items.add(new GuideOverlay.GuideItem(R.id.buttonGallery, getString(R.string.guide_gallery)));
        items.add(new GuideOverlay.GuideItem(R.id.buttonSettings, getString(R.string.guide_settings)));
        items.add(new GuideOverlay.GuideItem(R.id.buttonExit, getString(R.string.guide_exit)));

        // Six items are passed in on-screen button order. A normal show passes the key
        // "vjtmxmgha", while a forced show from the menu passes null instead.
        GuideOverlay.getInstance().show(this, items, forceShow ? null : "vjtmxmgha");
    }


    @Override
    protected void onDestroy() {
        // The receiver is unregistered only if the background registration has already happened.
        if(licenseReceiver != null){
            unregisterReceiver(licenseReceiver);
        }
        // adView may already be null because onStop destroys the ad and clears the field.
        if(adView != null){
            adView.destroyAd();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Logger.d(logTag + ":onStart()");
        // Timing runs only in debug-log mode and is paired with endStopWatch at the end of
        // onStart.
        if(LogByCodeLab.d()){
            StopWatch.startStopWatch("HomeActivity.onStart()");
        }

        super.onStart();
        new ThreadGuest(6) {
            @Override
            public Object run(long waitTimeMillis) {
                if(!LogByCodeLab.d()){
                    // The certificate check is skipped when LogByCodeLab.d() is true.
                    CertService.checkCertificate();
                }
                // record is true when key "qorrmfkdnsem" is set and the launching intent has no
                // true "finish" extra. In that case, or if RecordService is already running, the
                // STOP_RECORD action is sent.
                boolean record = (prefs.getBoolean( "qorrmfkdnsem", false)
                        && (getIntent().getBooleanExtra("finish", (false)) == false));

                if(record || ServiceUtil.isRunning(AutoApplication.getContext(), RecordService.class)){
                    startService(new Intent( "com.draritia.garrinix.action.STOP_RECORD"));
                }

                // Notification 제거
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears the notification with id 33555; this must match the id used when it was
                // posted.
                manager.cancel(33555);
                return null;
            }
        }.execute();

        // isGPSon stays true unless keys "cpzm" and "dbtmwlvldptm" (both default true) are set and
        // checkLocationEnabled fails. For example, with both keys set, GPS off and an ACTION_MAIN
        // launch, it becomes false and auto-start is skipped.
        boolean isGPSon = true;
        if (prefs.getBoolean( "cpzm", true)){
            if(prefs.getBoolean( "dbtmwlvldptm", true)){
                isGPSon = checkLocationEnabled();
            }
        }
        // Auto-start needs key "ekdlfprxmtmxkxm" and isGPSon. Otherwise the guide is shown,
        // including when the key is set but GPS is off.
        if(prefs.getBoolean( "ekdlfprxmtmxkxm", false)
                && isGPSon) {
            Bundle bundle = this.getIntent().getExtras();
            // Auto-start happens only when the launching intent has no extras. Adding "stay home"
            // makes the bundle non-empty, so later onStart calls with the same intent skip this
            // block.
            if(bundle == null || bundle.size() == 0){
                getIntent().putExtra("stay home", true);
                // 바로시작 옵션일때 Preset 리스트가 있는지 확인
                new ThreadGuest(4) {

                    @Override
                    public Object run(long waitTimeMillis) {
                        // Polls every 100 ms until the onCreate thread has set the flag.
                        while(hasPreferenceList == null){
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Unboxing to false means no presets were found, so recording starts here;
                        // when the flag is true, StartActivity has already been launched.
                        if(hasPreferenceList == false){

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Skips recording if the activity began closing while the
                                    // thread was waiting.
                                    if(isFinishing() == false){
                                        startRecording(true);
                                    }
                                }
                            });
                        }

                        return null;
                    }
                }.execute();
            }
        }else{
            showGuide(false);
        }
        updateStartButtonText();

        ActionBar actionBar = getSupportActionBar();
        // In the non-pro case, an ad loads only once more than 86,400,000 ms (24 h) have passed
        // since the time under key "vjtmxmalffltm". If that key is missing, the default is the
        // current time, so the difference is about 0 and no ad loads.
        if(AppPrefs.isPro(this)){
            actionBar.setTitle(R.string.app_name_pro);
            actionBar.setIcon(R.drawable.ic_launcher_pro);
        } else if(System.currentTimeMillis() - prefs.getLong( "vjtmxmalffltm", System.currentTimeMillis()) > 24 * 60 * 60 * 1000
                && Build.VERSION.SDK_INT >= 9){
            // 24시간 지났고 Build >= 9 인 경우 Ad Start!
            if(adView == null){
                // Looked up again because onStop sets adView to null.
                adView = (AutoAdView) findViewById(R.id.autoAdView);
            }
            adView.loadAd();
        }
        if(LogByCodeLab.d()){
            StopWatch.endStopWatch("HomeActivity.onStart()");
        }
    }

    @Override
    protected void onPause() {
        // Hides the guide overlay so it does not stay up while the activity is paused.
        GuideOverlay.getInstance().hide();
        super.onPause();
    }

    void updateStartButtonText(){
        // The stored value is expected as "package:name"; only the text before the first colon is
        // used, so "com.a.b:Main" gives the package "com.a.b".
        final String packageAndName = AppPrefs.getString(
                "ajfxlxotmzlddoq", null);
        if(packageAndName != null && packageAndName.contains(":")){
            //백그라운드에서 타이틀 가져오기!
            new ThreadGuest() {

                @Override
                public Object run(long waitTimeMillis) {
                    PackageManager pm = getPackageManager();
                    try {
                        // The lookup and label loading run off the UI thread. Any Throwable, such
                        // as an unknown package, is logged and the button keeps its current text.
                        final ApplicationInfo info = pm.getApplicationInfo(packageAndName.split(":")[0], 0);
                        final CharSequence title = info.loadLabel(pm);
                        AutoApplication.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView textStart = (TextView) findViewById(R.id.textStart);
                                // Produces text like "Start & Camera" from the start string plus
                                // the app label.
                                textStart.setText(getString(R.string.start) + " & " + title);
                            }
                        });
                    }catch(Throwable t){
                        Logger.e(t);
                    }

                    return null;
                }
            }.execute();
        }else{
            TextView textStart = (TextView) findViewById(R.id.textStart);
            textStart.setText(getString(R.string.start));
        }
    }

    void startRecording(boolean directStart){
        String packageAndName = AppPrefs.getString("ajfxlxotmzlddoq", null);

        // When a target app is set, recording starts through the START_RECORD service action.
        // Otherwise DialogUtils handles it and receives directStart.
        if (packageAndName != null && packageAndName.contains(":")) {
            Intent intent = new Intent("com.draritia.garrinix.action.START_RECORD");
            AutoApplication.getContext().startService(intent);
        } else {
            DialogUtils.startRecord(this, directStart);
        }
    }

    @Override
    protected void onStop() {
        Logger.d(logTag + ":onStop()");
        // Hides the GPS prompt, then destroys the ad and clears the field so the next onStart
        // finds the view again and reloads.
        if(gpsDialog != null){
            gpsDialog.hide();
        }
        if(adView != null){
            adView.destroyAd();
            adView = null;
        }
        super.onStop();
    }

    /**
     * Dispatches on the view id; the record button passes the same auto-start key that onStart
     * reads as directStart.
     */
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.buttonRecord:
                startRecording(prefs.getBoolean( "ekdlfprxmtmxkxm", false));
                break;

            case R.id.buttonSnap:
                DialogUtils.openSnap(this);
                break;

            case R.id.buttonVideo:
                DialogUtils.openVideo(this);
                break;

            case R.id.buttonGallery:
                DialogUtils.openGallery(this);
                break;

            case R.id.buttonSettings:
                DialogUtils.openSettings(this);
                break;

            case R.id.buttonExit:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returning activity that sets "finish" to true closes this screen as well; any other
        // result goes to the default handling.
        if(data != null && data.getBooleanExtra("finish", (false))){
            finish();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menuGuide:
                showGuide(true);
                break;
            // The home icon and the home menu item both open the browser intent. If no activity
            // can handle it, the same URI goes to DialogUtils.openUri.
            case android.R.id.home:
            case R.id.menuHome:
                Intent intent = AutoIntent.createBrowserIntent("http://homepage.example/");
                try{
                    startActivity(intent);
                }catch(android.content.ActivityNotFoundException e){
                    DialogUtils.openUri(this, intent.getData());
                }
                break;
            case R.id.menuInformation:
                DialogUtils.openInformation(this);
                break;
            default:
                // Items not handled here fall through to the superclass, and its result is
                // returned.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // DialogUtils adjusts the inflated menu; returning true makes it visible.
        DialogUtils.prepareMenu(menu);
        return true;
    }

    boolean checkLocationEnabled(){
        boolean result = true;
        // Boolean.TRUE.equals treats a null GPS status as disabled. The prompt appears only when
        // the screen was opened with ACTION_MAIN.
        if (!Boolean.TRUE.equals(DeviceStatus.isGpsEnabled())
                && Intent.ACTION_MAIN.equals(getIntent().getAction())){
            // The dialog is built once and reused; onStop only hides it.
            if(gpsDialog == null){
                gpsDialog = MessageDialog.make(this, R.string.dialog_gps_message
                        , DialogStyle.NOTICE, R.id.vGroupParent);
                gpsDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                        // Records that the user was sent to location settings; finish reads this
                        // flag.
                        prefs.edit().putBoolean("xpavhfkflwlvldptm", true).apply();
                        gpsDialog.hide();
                    }
                }).setOptions(new DialogOptions.Builder()
                        .setDuration(-1)
                        .build());
            }
            gpsDialog.show();
            // The method returns false whenever the prompt is shown, which blocks auto-start in
            // onStart.
            result = false;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        ++backPressCount;
        // The first two presses are ignored and the third closes the screen; nothing in this class
        // resets the count.
        if(backPressCount > 2){
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish. If the settings flag is set, key "cpzm" is on and GPS is
        // enabled, it shows a toast, clears the flag so this happens only once, and opens location
        // settings.
        if(prefs.getBoolean( "xpavhfkflwlvldptm", false)
                && prefs.getBoolean( "cpzm", true)
                && Boolean.TRUE.equals(DeviceStatus.isGpsEnabled())){
            AutoApplication.showToast(R.string.toast_turn_off_gps);
            prefs.edit().putBoolean("xpavhfkflwlvldptm", false).apply();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
        }
    }
}
