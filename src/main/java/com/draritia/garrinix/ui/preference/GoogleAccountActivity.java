/*
 * Lets the user pick a Google account: it first secures the GET_ACCOUNTS permission, then opens
 * the Play services account picker, optionally behind an explanation dialog chosen by the
 * KEY_POPUP extra. A picked account is saved to Prefs, a sync starts, and an AccountEvent with the
 * name is posted on the EventBus. The accountSelected flag links onAccountPicked to finish, so
 * closing without a pick posts an AccountEvent with a null name. The activity finishes once the
 * picker returns.
 */
package com.draritia.garrinix.ui.preference;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.AccountPicker;
import com.draritia.garrinix.AccountEvent;
import com.draritia.garrinix.AppConfig;
import com.draritia.garrinix.AutoIntent;
import com.draritia.garrinix.BaseActivity;
import com.draritia.garrinix.EventBus;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.PermissionDialogs;
import com.draritia.garrinix.PermissionUtils;
import com.draritia.garrinix.Prefs;
import com.draritia.garrinix.R;
import com.draritia.garrinix.SyncManager;

public class GoogleAccountActivity extends BaseActivity {
    static final String TAG = GoogleAccountActivity.class.getSimpleName();
    /**
     * Set only by onAccountPicked; finish reads it to decide whether to post a null AccountEvent.
     */
    boolean accountSelected;
    /**
     * Kept so onDestroy can dismiss it if it is still showing when the activity is destroyed.
     */
    AlertDialog permissionDialog = null;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Zero animation resources suppress the enter transition; finish does the same for the
        // exit.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        if (AppConfig.getInstance().isDebugMode())
            Logger.debug(TAG, "onCreate()");

        // Without the permission, a dialog asks for it under request code 144, which
        // onRequestPermissionsResult matches; the picker waits for a later onResume once the
        // permission is held.
        if (!this.hasAccountPermission()) {
            this.permissionDialog = PermissionDialogs.create(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 144);
            permissionDialog.show();
        }
    }

    boolean hasAccountPermission() {
        return AutoIntent.hasPermission(Manifest.permission.GET_ACCOUNTS);
    }

    @Override
    protected void onResume() {
        if (AppConfig.getInstance().isDebugMode())
            Logger.debug(TAG, "onResume()");

        super.onResume();
        // onActivityResult runs before onResume and calls finish, so the isFinishing check keeps
        // the picker or popup from reopening on the way out.
        if (isFinishing() || !hasAccountPermission())
            return;

        // With KEY_POPUP the user first sees an explanation: OK opens the picker, and Cancel posts
        // a null AccountEvent and closes the activity.
        if (getIntent().getBooleanExtra("KEY_POPUP", false)) {
            new AlertDialog.Builder(GoogleAccountActivity.this)
                    .setTitle(R.string.select_google_account)
                    .setMessage(R.string.garrinix_needs_google_account)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> startAccountPicker())
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        dialog.cancel();
                        EventBus.getDefault().post(new AccountEvent(null));
                        finish();
                    })
                    .create()
                    .show();
        } else {
            startAccountPicker();
        }
    }

    void startAccountPicker() {
        try {
            Intent accountPickerIntent =
                    AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(accountPickerIntent, 145);
        } catch (ActivityNotFoundException ex) {
            // No account picker is available on this device
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 144: {
                for (int i = 0; i < permissions.length; i++) {
                    if (AppConfig.getInstance().isDebugMode()) {
                        Logger.debug(TAG, "grantResult: " + grantResults[i]);
                    }
                    // A denied permission always ends the activity: if
                    // PermissionUtils.shouldShowRationale is true it just finishes, otherwise it
                    // first opens this app's system settings page in a new task.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (PermissionUtils.shouldShowRationale(this, permissions[i])) {
                            finish();
                        } else {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 145:
                if (resultCode == RESULT_OK) {
                    onAccountPicked(data);
                }
                break;
        }

        // Runs for every request code and for cancelled picks, so returning from the picker always
        // closes the activity.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (this.permissionDialog != null && this.permissionDialog.isShowing()) {
            this.permissionDialog.dismiss();
            this.permissionDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Saves the name, starts a sync and notifies listeners; setting accountSelected keeps finish
     * from also posting a null event.
     */
    public void onAccountPicked(Intent data) {
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        Prefs.accounts.setAccount(accountName);
        SyncManager.getInstance().sync();
        EventBus.getDefault().post(new AccountEvent(accountName));
        accountSelected = true;
    }

    /**
     * KEY_POPUP is added only when popup is true; an absent extra reads as false, so onResume
     * opens the picker directly.
     */
    public static void start(Activity context, boolean popup) {
        Intent intent = new Intent(context, GoogleAccountActivity.class);
        if (popup) {
            intent.putExtra("KEY_POPUP", true);
        }
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        // Any exit without a successful pick reports a null account, so listeners waiting on
        // AccountEvent still receive one.
        if (!accountSelected) {
            EventBus.getDefault().post(new AccountEvent(null));
        }
        super.finish();
        overridePendingTransition(0, 0);
    }
}
