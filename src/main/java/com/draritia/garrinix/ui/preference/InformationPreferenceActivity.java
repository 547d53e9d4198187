/*
 * Sets up the information screen and dispatches clicks by key. Pro and rating open dialogs, email
 * goes through ActionUtil, and FAQ, homepage and version history start view intents. The version
 * entry is removed for one specific package name. From Honeycomb on, the action bar subtitle shows
 * the installed version name. The get-pro category is removed for full-version users, and a footer
 * view is appended to the list.
 */
package com.draritia.garrinix.ui.preference;

import android.annotation.TargetApi;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.draritia.android.log.LogByCodeLab;
import com.draritia.garrinix.ActionUtil;
import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.AutoIntent;
import com.draritia.garrinix.BasePreferenceActivity;
import com.draritia.garrinix.DialogUtils;
import com.draritia.garrinix.R;

public class InformationPreferenceActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener {

    @Override
    protected int getPreferenceResId() {
        return R.xml.preference_information;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_action_about;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void initPreferences() {
        Preference proPreference = findPreference("PRF_GET_PRO");
        Preference starsPreference = findPreference("PRF_GO_RATING");
        Preference FAQPreference = findPreference("PRF_FAQ");
        Preference emailPreference = findPreference("PRF_E_MAIL");
        Preference homePreference = findPreference("PRF_HOMEPAGE");
        Preference preferenceVersions = findPreference("PRF_VERSIONS");

        // These four preferences are used without null checks, so their keys must exist in the
        // XML.
        starsPreference.setOnPreferenceClickListener(this);
        FAQPreference.setOnPreferenceClickListener(this);
        emailPreference.setOnPreferenceClickListener(this);
        homePreference.setOnPreferenceClickListener(this);

        if (preferenceVersions != null) {
            // For that one package build, the version-history entry is removed from the
            // "PRF_INFORMATION" category. For any other build it is made clickable.
            if ("com.draritia.garrinix.skt".equals(getPackageName())) {
                PreferenceCategory category = (PreferenceCategory) findPreference("PRF_INFORMATION");
                category.removePreference(preferenceVersions);
            } else {
                preferenceVersions.setOnPreferenceClickListener(this);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // The version name comes from this app's PackageInfo. Any exception here is logged
                // and the subtitle is simply not set.
                getActionBar().setSubtitle("Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (Exception e) {
                LogByCodeLab.e(e);
            }
        }

        // For full-version users the whole category is removed, so the pro entry never gets a
        // listener. Otherwise it becomes clickable.
        if (AppPrefs.isFullVersion(this)) {
            assert findPreference("PRF_GET_PRO_CATEGORY") != null;
            getPreferenceScreen().removePreference(findPreference("PRF_GET_PRO_CATEGORY"));
        } else {
            proPreference.setOnPreferenceClickListener(this);
        }

        // ListView 에 뷰 추가
        getListView().addFooterView(getLayoutInflater().inflate(R.layout.view_information_footer, null));
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        String key = pref.getKey();
        // A preference without a key is not handled.
        if (key == null) {
            return false;
        }

        if ("PRF_GET_PRO".equals(key)) {
            DialogUtils.showProVersion(this);
        } else if ("PRF_GO_RATING".equals(key)) {
            DialogUtils.showRating(this);
        } else if ("PRF_FAQ".equals(key)) {
            startActivity(AutoIntent.createViewIntent("http://app.example/qna"));
        } else if ("PRF_E_MAIL".equals(key)) {
            ActionUtil.sendEmail(this);
        } else if ("PRF_HOMEPAGE".equals(key)) {
            startActivity(AutoIntent.createViewIntent("http://app.example/"));
        } else if ("PRF_VERSIONS".equals(key)) {
            startActivity(AutoIntent.createViewIntent("http://app.example//release"));
        } else {
            // Unrecognized keys return false so default handling proceeds.
            return false;
        }

        return true;
    }
}
