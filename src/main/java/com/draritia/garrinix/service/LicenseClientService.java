/*
 * Checks a Pro license through a separate key app. On a worker-thread intent it binds to the first
 * service that answers the license-verification action and registers a callback. When the result
 * arrives, it updates the stored account state, shows a toast and broadcasts the outcome. The
 * remoteService field links binding and result: onHandleIntent does nothing while it is set, and
 * onServiceDisconnected, called directly after a result or on destroy, unregisters the callback
 * and clears it. When no key app is installed, a non-trial account is marked uninitialized
 * instead.
 */
package com.draritia.garrinix.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;

import com.draritia.garrinix.AppConfig;
import com.draritia.garrinix.Analytics;
import com.draritia.garrinix.AutoIntent;
import com.draritia.garrinix.IRemoteService;
import com.draritia.garrinix.IRemoteServiceCallback;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.Prefs;
import com.draritia.garrinix.R;
import com.draritia.garrinix.WidgetUpdater2;
import com.draritia.garrinix.model.UserType;
import com.draritia.garrinix.widget.RecordWidgetService;

import java.util.Calendar;
import java.util.List;

public class LicenseClientService extends IntentService implements ServiceConnection {
    static final String TAG = LicenseClientService.class.getSimpleName();

    protected IRemoteService remoteService = null;
    /**
     * Called by the key app's service with the license code and handed to handleLicenseResult,
     * where 0 means granted, 2 denied and anything else postponed.
     */
    IRemoteServiceCallback remoteCallback = new IRemoteServiceCallback.RemoteServiceCallbackStub() {

        @Override
        public void onLicenseResult(int result) {
            Logger.i("doWork: " + result);

            handleLicenseResult(result);
        }
    };

    public LicenseClientService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Skips the whole check while a binding from an earlier intent still holds a remote
        // service.
        if(remoteService == null) {
            Logger.i(LicenseClientService.class.getSimpleName() + ".onHandleIntent()");
            PackageManager pm = getPackageManager();

            Intent verificationIntent = createVerificationIntent();
            List<ResolveInfo> services = pm.queryIntentServices(verificationIntent, 0);

            if(!services.isEmpty()) {
                // Checks only when the account is not Pro, or when a recheck was requested by a
                // first-day grant in isRecentlyInstalled.
                if( Prefs.accountStore.getUserType(this) != UserType.PRO ||
                    Prefs.getBoolean("SHOULD_RECHECK_LICENSE", false)) {
                    if(isNetworkAvailable()){
                        // Only the first resolved service is used. If it belongs to any package
                        // other than the two key packages, nothing is bound and no toast is shown.
                        ServiceInfo serviceInfo = services.get(0).serviceInfo;

                        String packageName = serviceInfo.packageName;

                        // only bind to the known key packages
                        if ("com.draritia.garrinix.key".equals(packageName) ||
                                "com.draritia.garrinix.key.skt".equals(packageName)) {
                            Logger.i(LicenseClientService.class.getSimpleName() + ".bindService()");
                            verificationIntent.setClassName(
                                    serviceInfo.packageName,
                                    serviceInfo.name);
                            // Binds through the application context, so the connection is
                            // registered there rather than on this IntentService. The result
                            // arrives later through onServiceConnected and remoteCallback.
                            getApplicationContext().bindService(verificationIntent, this, Context.BIND_AUTO_CREATE);
                        }
                    }else{
                        AppConfig.getInstance().showToast(R.string.toast_network_fail);
                    }
                }
            } else {
                // 앱키가 설치되어있지 않음
                if (Prefs.accountStore.getUserType(this) == UserType.TRIAL) {
                    return;
                } else {
                    if(Prefs.accountStore.isInitialized(this) && Prefs.accountStore.isPending()){
                        AppConfig.getInstance().showToast(R.string.toast_settings_initializing);
                        onLicenseDenied();
                    }
                    Prefs.accountStore.setInitialized(false);

                }
            }
        }
    }

    /**
     * This implicit intent is used both to find the key app's service and, once a class name is
     * set, to bind to it.
     */
    public static Intent createVerificationIntent() {
        return new Intent("com.draritia.garrinix.action.LICENSE_VERIFICATION");
    }

    @Override
    public void onDestroy() {
        // Unregisters the callback if a result never arrived before the service is destroyed.
        if (remoteService != null) {
            onServiceDisconnected(null);
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder and registers the callback. A failing registration is only logged,
        // which leaves remoteService set, so later intents skip the check.
        remoteService = IRemoteService.RemoteServiceStub.asInterface(service);
        try {
            remoteService.registerCallback(remoteCallback);
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
        if(remoteService != null){
            try {
                remoteService.unregisterCallback(remoteCallback);
            } catch (Exception ex) {
                Logger.e(ex);
            }
            remoteService = null;
        }
    }

    /**
     * For every code but 0, isRecentlyInstalled runs first and itself grants or denies; within a
     * day of install it grants, sets the recheck flag and skips the toast. For example, code 2
     * five hours after install leaves the account granted with SHOULD_RECHECK_LICENSE true. Code 2
     * two days after install denies, clears the flag and shows the denied toast.
     */
    void handleLicenseResult(int result){

        switch (result){
            default:
                if(!isRecentlyInstalled()) {
                    Prefs.edit().remove("SHOULD_RECHECK_LICENSE").apply();
                    AppConfig.getInstance().showToast(getString(R.string.license_result) + "\n" +
                            getString(R.string.result_postponed));
                }
                break;
            case 2:
                if(!isRecentlyInstalled()) {
                    Prefs.edit().remove("SHOULD_RECHECK_LICENSE").apply();
                    AppConfig.getInstance().showToast(getString(R.string.license_result) + "\n" +
                            getString(R.string.result_denied));
                }
                break;
            case 0:
                Prefs.edit().remove("SHOULD_RECHECK_LICENSE").apply();
                AppConfig.getInstance().showToast(getString(R.string.license_result) + "\n" +
                        getString(R.string.result_succeeded));
                onLicenseGranted();
                sendPurchaseEvent();
                break;
        }
        // Ends the session after any result so the next intent can bind again.
        onServiceDisconnected(null);
    }

    /**
     * Returns true only when the package from AutoIntent.getPackageName() was first installed less
     * than 86,400,000 ms ago. As a side effect it grants in that case and denies otherwise,
     * including when the package is not found.
     */
    boolean isRecentlyInstalled(){
        try {
            long oneDay = 24*60*60*1000;
            PackageInfo pi = getPackageManager().getPackageInfo(
                    AutoIntent.getPackageName(), 0);

            if(System.currentTimeMillis() - pi.firstInstallTime < oneDay){
                onLicenseGranted();
                Prefs.edit().putBoolean("SHOULD_RECHECK_LICENSE", true).apply();
                return true;
            }else{
                onLicenseDenied();
            }
        } catch (PackageManager.NameNotFoundException e) {
            onLicenseDenied();
            return false;
        }
        return false;
    }

    void onLicenseGranted(){
        Prefs.accountStore.setInitialized(true);
        WidgetUpdater2.update();
        startService(RecordWidgetService.createIntent(getApplicationContext(), null));

        // Result 0 here and 2 in onLicenseDenied mirror the codes handleLicenseResult receives.
        Intent intent = new Intent("com.draritia.garrinix.action.LICENSE");
        intent.putExtra("Result", 0);
        sendBroadcast(intent);
    }

    void onLicenseDenied(){
        Prefs.accountStore.setInitialized(false);

        Intent intent = new Intent("com.draritia.garrinix.action.LICENSE");
        intent.putExtra("Result", 2);
        sendBroadcast(intent);
    }

    /**
     * Logs the whole days between now and the long stored under its key, which defaults to now, so
     * a missing value gives 0. Integer division truncates, so 36 hours gives 1.
     */
    void sendPurchaseEvent(){
        long purchasedTime = Prefs.getLong("vjtmxmalffltm", System.currentTimeMillis());
        Calendar purchased = Calendar.getInstance();
        purchased.setTimeInMillis(purchasedTime);

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        long msDiff = System.currentTimeMillis() - purchasedTime;

        Bundle bundle = new Bundle();
        bundle.putInt("days", (int) (msDiff/(24*60*60*1000)));

        Analytics.logEvent("ecommerce_purchase", bundle);
    }

    /**
     * True only when a manager exists and the active network is both available and connected; a
     * null active network returns false.
     */
    boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null
                && connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected();

    }

    /**
     * Starts the service unless the app is already activated and a non-empty USER_TYPE is stored.
     * If either condition fails, a check runs.
     */
    public static void startLicenseCheck(){
        Context context = AppConfig.getInstance().getContext();
        if(AppConfig.getInstance().isActivated() && !Prefs.getString("USER_TYPE", "").equals("")) {
            return;
        }
        context.startService(new Intent(context, LicenseClientService.class));
    }
}
