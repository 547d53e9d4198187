/*
 * Builds the advanced settings screen from its XML and trims it to the running Android version.
 * Exactly one of two UI entries is kept, chosen at KitKat, and the "dhxhvhxh" entry is dropped
 * below Ice Cream Sandwich. Clicking "dlslt" opens a confirmation dialog. Confirming wipes the
 * app's data and all preferences, then ends the process.
 */
package com.draritia.garrinix.ui.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.BasePreferenceActivity;
import com.draritia.garrinix.DialogUtils;
import com.draritia.garrinix.R;

public class AdvancedPreferenceActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener {

    @Override
    protected int getPreferenceResId() {
        return R.xml.preference_advanced;
    }

    @Override
    protected void initPreferences() {
        // Only "dlslt" is routed to onPreferenceClick, which returns false for any other key.
        findPreference("dlslt").setOnPreferenceClickListener(this);

        PreferenceCategory uiSettings = (PreferenceCategory) this.findPreference("PRF_UI");
        if (uiSettings != null) {
            // The category title is built at runtime from a fixed "UI " prefix and the localized
            // settings word.
            uiSettings.setTitle("UI " + getString(R.string.settings));

            // On API 19 and later "vnftmzmfls" is removed, and below it "xnvudtpdxkqk", so only
            // one of the pair is ever shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiSettings.removePreference(findPreference("vnftmzmfls"));
            } else {
                uiSettings.removePreference(findPreference("xnvudtpdxkqk"));
            }
        }

        // Both lookups are null-checked, so if either key is missing the screen is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            PreferenceCategory categoryIncoming = (PreferenceCategory) findPreference("tlfgjatlf");
            Preference photoPreference = findPreference("dhxhvhxh");

            if (categoryIncoming != null && photoPreference != null) {
                categoryIncoming.removePreference(photoPreference);
            }
        }
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_action_settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        boolean processed = false;

        if ("dlslt".equals(key)) {
            processed = true;

            // The dialog is built on the first click and cached in confirmDialog, so later clicks
            // show the same instance again.
            if (confirmDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedPreferenceActivity.this);
                builder.setTitle(R.string.settings_init)
                        .setIcon(android.R.drawable.ic_delete)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Data is cleared before preferences. commit() writes
                                // synchronously, so the emptied preferences reach storage before
                                // killProcess ends the app.
                                DialogUtils.clearData(AdvancedPreferenceActivity.this);

                                // 모든 설정을 지운 뒤 프로세스를 종료
                                AppPrefs.getPreferences().edit().clear().commit();

                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only dismisses the dialog and changes nothing.
                                dialog.cancel();
                            }
                        });
                confirmDialog = builder.create();
            }

            confirmDialog.show();
        }

        // This is true only for "dlslt".
        return processed;
    }

}
