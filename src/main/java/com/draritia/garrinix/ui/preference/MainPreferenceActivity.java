/*
 * Builds the top-level settings screen. It offers a storage location list built from detected
 * storage paths, a background checkbox, and a picker of launcher apps that is filled on a worker
 * thread. It also sets summaries for the sub-screens. loadAppList fills resolveInfoMap off the UI
 * thread and posts list and summary updates back to it, and onPreferenceChange later reads that
 * map to label the chosen app. Storage changes and the background checkbox depend on the full
 * version. An account change starts authorization with this activity as the callback, and the
 * callbacks only log.
 */
package com.draritia.garrinix.ui.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.draritia.android.concurrent.ThreadGuest;
import com.draritia.android.util.StopWatch;
import com.draritia.garrinix.ActionUtil;
import com.draritia.garrinix.Analytics;
import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.Authorizer;
import com.draritia.garrinix.AuthorizerFactory;
import com.draritia.garrinix.BasePreferenceActivity;
import com.draritia.garrinix.DialogUtils;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.R;
import com.draritia.garrinix.StorageUtils;
import com.draritia.preference.widget.IconListPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MainPreferenceActivity extends BasePreferenceActivity implements
        Preference.OnPreferenceClickListener, Authorizer.AuthCallback<String> {
    IconListPreference appPref;
    ListPreference storagePref;
    /**
     * This is assigned in initPreferences before loadAppList runs, and the worker thread reads it.
     */
    PackageManager packageManager;
    /**
     * Maps "package:activity" keys to their ResolveInfo. It is filled on the worker thread and
     * read from the UI thread to produce labels.
     */
    HashMap<String, ResolveInfo> resolveInfoMap = new HashMap<>();
    /**
     * A new dialog is created and stored on each showBackgroundDialog call.
     */
    AlertDialog backgroundDialog;

    @Override
    protected int getPreferenceResId() {
        return R.xml.preference_main;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_action_settings;
    }

    @Override
    protected void initPreferences() {
        // 저장소 옵션
        storagePref = (ListPreference) findPreference("elfprxhfl");
        // The summary starts as the current storage path, before any list is built.
        storagePref.setSummary(AppPrefs.getStoragePath().toString());

        try {
            // 외부저장소 목록 가져와서 리스트 만들기
            StopWatch.startStopWatch("StorageOptions.refresh()");
            // refresh() must run before getLabels and getPaths are read. The StopWatch calls
            // bracket it with the same label.
            StorageUtils.refresh();
            StopWatch.endStopWatch("StorageOptions.refresh()");

            // A choice is offered only when more than one location is detected. With zero or one,
            // the XML entries, enabled state and listener stay untouched.
            if (StorageUtils.getLabels() != null && StorageUtils.getLabels().size() > 1) {
                // 저장소 옵션 리스트들 만듬
                ArrayList<String> labels = StorageUtils.getLabels();
                String[] entries = new String[labels.size()];
                labels.toArray(entries);
                storagePref.setEntries(entries);

                // 외부저장소 목록이 새로 감지되면 이 값들도 자동으로 바꿔줌
                String[] paths = new String[StorageUtils.getPaths().size()];

                for (int i = 0; i < paths.length; i++) {
                    // Labels and paths are matched by index, and each path gets "/GarriNix/"
                    // appended. For example, "/storage/sdcard1" becomes
                    // "/storage/sdcard1/GarriNix/".
                    paths[i] = StorageUtils.getPaths().get(i) + "/GarriNix/";
                }

                storagePref.setEnabled(true);
                storagePref.setEntryValues(paths);
                storagePref.setOnPreferenceChangeListener(this);
            }
        } catch (Exception e) {
            // Any failure is both logged and reported, and the storage preference keeps only its
            // initial summary.
            Logger.e(e);
            ActionUtil.reportException(e, "Failed to get storage information.");
        }

        packageManager = getPackageManager();
        Preference backgroundPref = findPreference("qorrmfkdnsem");

        if (backgroundPref != null) {
            backgroundPref.setOnPreferenceClickListener(this);
        }

        appPref = (IconListPreference) findPreference("ajfxlxotmzlddoq");
        // appPref is assigned first because the runnables posted by loadAppList dereference it.
        loadAppList();

        // Each summary lists a sub-screen's localized item names joined by ", ". A missing
        // preference is skipped silently.
        setSummaryIfPresent(findPreference("PRF_AUTOMATION"),
                getString(R.string.settings_auto_upload) + ", "
                        + getString(R.string.settings_auto_start) + ", "
                        + getString(R.string.settings_auto_stop));

        setSummaryIfPresent(findPreference("PRF_ADVANCED"),
                "UI " + getString(R.string.settings) + ", "
                        + getString(R.string.location) + ", "
                        + getString(R.string.settings_call_number) + ", "
                        + getString(R.string.settings_init));

        setSummaryIfPresent(findPreference("PRF_INFORMATION"),
                getString(R.string.go_rating) + ", "
                        + getString(R.string.faq) + ", "
                        + getString(R.string.e_mail) + ", "
                        + getString(R.string.help_translation));

        // 설정창에 들어왔는지 분석
        Analytics.EventTracker tracker = null;
        if (tracker != null)
            tracker.trackEvent("ENTER_SETTINGS");
    }

    void setSummaryIfPresent(Preference preference, CharSequence summary) {
        if (preference != null) {
            preference.setSummary(summary);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every key, handled or not, ends by returning true.
        super.onPreferenceChange(preference, newValue);

        String prefKey = preference.getKey();
        if ("elfprxhfl".equals(prefKey)) {
            // With the full version the chosen path is stored and shown. Otherwise the preference
            // is set to DEFAULT_STORAGE_PATH and the upgrade dialog is shown.
            if (AppPrefs.isFullVersion(this)) {
                storagePref.setValue(newValue.toString());
                storagePref.setSummary(newValue.toString());
            } else {
                storagePref.setValue(Analytics.DEFAULT_STORAGE_PATH); // 기본값으로 설정
                storagePref.setSummary(Analytics.DEFAULT_STORAGE_PATH);
                confirmDialog = DialogUtils.showUpgradeDialog(this);
            }
        } else if ("djqfhemdjzkdnsxm".equals(prefKey)) {
            // The account name is passed to a "youtube" authorizer with this activity as the
            // callback. onSettingsChanged runs right away, without waiting for the result.
            String accountName = newValue.toString();

            AuthorizerFactory.AuthorizerBuilder authorizerBuilder = new AuthorizerFactory.AuthorizerBuilder();
            Authorizer authorizer = authorizerBuilder.build(this, "youtube");

            // 로그인 처리
            authorizer.authorize(accountName, this, this);

            onSettingsChanged();
        } else if (preference.equals(appPref)) {
            String key = newValue.toString();
            // The empty string is the "not used" entry that loadAppList puts first. Choosing it
            // removes the stored key and shows the use_not summary.
            if (key.equals("")) {
                AppPrefs.getPreferences().edit()
                        .remove(preference.getKey())
                        .apply();
                preference.setSummary(getString(R.string.use_not));
            } else {
                // Any other value is a key built by loadAppList, so its ResolveInfo is looked up
                // in resolveInfoMap to get the label.
                ResolveInfo resolveInfo = resolveInfoMap.get(key);
                preference.setSummary(resolveInfo.loadLabel(packageManager));
            }
        }
        return true;
    }

    /**
     * 현재 설치된 앱 목록을 가져옴
     */
    void loadAppList() {
        // Runs off the UI thread and builds three parallel lists kept aligned by index. Index 0 is
        // always "not used", with value "" and a transparent icon.
        new ThreadGuest() {
            List<CharSequence> entries = new ArrayList<>();
            List<CharSequence> values = new ArrayList<>();
            List<Drawable> iconList = new ArrayList<>();
            // The icon size is read once, when the worker object is created.
            int iconSizePx = getResources().getDimensionPixelSize(R.dimen.icon_size);

            @Override
            public Object run(long startTime) {
                entries.add(getString(R.string.use_not));
                values.add("");
                iconList.add(resizeIcon(null));

                PackageManager pm = packageManager;
                if (pm != null) {
                    List<ResolveInfo> infoList = queryLauncherApps(pm);
                    String myPackageName = getPackageName();

                    for (ResolveInfo info : infoList) {
                        if (info.activityInfo == null) {
                            continue;
                        }

                        // Any package whose name contains this app's package name is skipped,
                        // including variants with a suffix.
                        if (info.activityInfo.packageName.contains(myPackageName)) {
                            continue;
                        }

                        entries.add(info.activityInfo.loadLabel(pm));
                        // The "package:activityName" format is used both as the list value and as
                        // the resolveInfoMap key.
                        String key = info.activityInfo.packageName + ":"
                                + info.activityInfo.name;
                        values.add(key);

                        Drawable icon = resizeIcon(info.activityInfo.loadIcon(pm));
                        iconList.add(icon);
                        resolveInfoMap.put(key, info);
                    }

                    // Views are touched only on the UI thread. The saved choice gets its label
                    // only if it is still among the resolved apps.
                    AutoApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String value = appPref.getValue();
                            if (value != null) {
                                if (resolveInfoMap.get(value) != null) {
                                    appPref.setSummary(resolveInfoMap.get(value)
                                            .loadLabel(pm));
                                }
                            }
                        }
                    });
                }

                // This runs even when no PackageManager is available, in which case the list holds
                // only the "not used" entry. The preference is then enabled.
                AutoApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appPref.setEntriesAndValuesAndIcons(entries, values,
                                iconList);
                        appPref.setEnabled(true);
                    }
                });
                return null;
            }

            Drawable resizeIcon(Drawable icon) {
                if (icon == null) {
                    // A null icon is replaced by a transparent drawable, and every icon gets
                    // square iconSizePx bounds so rows line up.
                    icon = getResources().getDrawable(R.drawable.bg_list_item_trans);
                }
                icon.setBounds(0, 0, iconSizePx, iconSizePx);
                return icon;
            }
        }.execute();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean processed = true;
        String key = preference.getKey();
        if ("qorrmfkdnsem".equals(key)) {
            // Without the full version the checkbox is forced off and the upgrade dialog is shown.
            // With it, checking shows a caution dialog and unchecking clears the chosen app and
            // restores the default summary.
            if (AppPrefs.isFullVersion(this) == false) {
                ((CheckBoxPreference) preference).setChecked(false);
                AppPrefs.getPreferences().edit().putBoolean("qorrmfkdnsem", false);
                confirmDialog = DialogUtils.showUpgradeDialog(this);
            } else {
                if (((CheckBoxPreference) preference).isChecked()) {
                    showBackgroundDialog();
                } else {
                    appPref.setValue(null);
                    appPref.setSummary(R.string.settings_multitasking_app_summary);
                }
            }
        } else {
            processed = false;
        }
        return processed;
    }

    private void showBackgroundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_caution_title))
                .setCancelable(false)
                .setIcon(R.drawable.ic_alert)
                .setMessage(getString(R.string.dialog_background_message))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        backgroundDialog = builder.create();
        backgroundDialog.show();
    }

    @Override
    public void onCanceled() {
        // The three callbacks only log their own name. The token and the error are not stored or
        // shown.
        Logger.d(Authorizer.AuthCallback.class.getSimpleName()
                + ".onCanceled()");
    }

    @Override
    public void onError(Exception error) {
        Logger.d(Authorizer.AuthCallback.class.getSimpleName()
                + ".onError()");
    }

    @Override
    public void onSuccess(String token) {
        Logger.d(Authorizer.AuthCallback.class.getSimpleName()
                + ".onSuccess()");
    }

    /**
     * Queries MAIN/LAUNCHER activities with their resolved filters and sorts the returned list in
     * place by display label. It is static, so it needs only a PackageManager.
     */
    public static List<ResolveInfo> queryLauncherApps(
            PackageManager packageManager) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> infoList = packageManager.queryIntentActivities(
                mainIntent, PackageManager.GET_RESOLVED_FILTER);

        Collections.sort(infoList,
                new ResolveInfo.DisplayNameComparator(packageManager));

        return infoList;
    }
}
