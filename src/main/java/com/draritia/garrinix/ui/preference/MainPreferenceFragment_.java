/*
 * Sets up the main settings fragment. During onCreate it inflates preference_main, binds
 * preference fields and change or click listeners to MainPreferenceFragment handlers, keeps the
 * root view for view lookups, and moves several inherited methods onto the UI thread or a
 * background thread. Binding happens inside addPreferencesFromResource, so it reruns each time
 * that method is called and ends with afterPreferences. View lookup works only between
 * onCreateView and onDestroyView.
 */
package com.draritia.garrinix.ui.preference;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draritia.garrinix.MainPreferenceFragment;
import com.draritia.garrinix.R;
import com.draritia.garrinix.ui.preference.widget.GoogleAccountPreference;
import com.draritia.preference.widget.CheckBoxListPreference;
import com.draritia.preference.widget.IconListPreference;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainPreferenceFragment_
        extends MainPreferenceFragment
        implements HasViews {

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds the view returned by the inherited onCreateView. It is null before that call and after
     * onDestroyView.
     */
    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        super.onCreate(savedInstanceState);
        // Preferences are inflated and bound while this fragment's notifier is current and before
        // the view exists, so afterPreferences runs ahead of onCreateView.
        addPreferencesFromResource(R.xml.preference_main);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(layoutInflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root view makes internalFindViewById return null instead of views from a
        // destroyed hierarchy.
        rootView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // A null rootView gives null for every id. Because the cast is unchecked, a wrong T fails
        // only where the caller uses the result.
        return (rootView == null)
                ? null
                : (T) rootView.findViewById(id);
    }

    @Override
    public void updateAdapter(final BluetoothAdapter adapter) {
        // Runs the inherited updateAdapter on a worker thread, so the call returns before the
        // adapter is processed. Any Throwable goes to the default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainPreferenceFragment_.super.updateAdapter(adapter);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void updateEntriesList(final List<CharSequence> entries, final List<CharSequence> values) {
        // The lists are captured by reference, so any changes the caller makes before the UI
        // thread runs the task are seen by the inherited updateEntriesList.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainPreferenceFragment_.super.updateEntriesList(entries, values);
            }
        }, 0L);
    }

    @Override
    public void updateEntries(final String[] entries, final String[] values) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainPreferenceFragment_.super.updateEntries(entries, values);
            }
        }, 0L);
    }

    @Override
    public void refreshOnUiThread() {
        // Posted to the UI thread with no delay, so callers on worker threads reach the UI thread
        // through it, and its effect comes after this method returns.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainPreferenceFragment_.super.refreshOnUiThread();
            }
        }, 0L);
    }

    @Override
    public void loadPreferencesInBackground() {
        // Like updateAdapter, this returns at once and runs the inherited loader off the UI
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainPreferenceFragment_.super.loadPreferencesInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        // Fields are looked up only after the inherited call has inflated the resource. Each cast
        // throws ClassCastException if the preference under that key has another type, and a
        // missing key leaves the field null.
        super.addPreferencesFromResource(preferencesResId);
        videoDirectoryPreference = (ListPreference) findPreference(getString(R.string.PRF_VIDEO_DIRECTORY));
        googleAccountPreference = (GoogleAccountPreference) findPreference(getString(R.string.PRF_GOOGLE_ACCOUNT));
        autoUploadPreference = (CheckBoxPreference) findPreference(getString(R.string.PRF_AUTO_UPLOAD));
        autoStartPreference = (CheckBoxListPreference) findPreference(getString(R.string.PRF_AUTO_START));
        autoStartCategory = (PreferenceCategory) findPreference(getString(R.string.PRF_AUTO_START_CATEGORY));
        autoStopPreference = (CheckBoxListPreference) findPreference(getString(R.string.PRF_AUTO_STOP));
        uploadPreference = findPreference(getString(R.string.PRF_UPLOAD));
        multitaskingAppPreference = (IconListPreference) findPreference(getString(R.string.PRF_MULTITASKING_APP));
        ListPreference directoryPreference = videoDirectoryPreference;
        if (directoryPreference != null) {
            // The listener's return value decides whether the new directory is stored, so false
            // from onVideoDirectoryChange rejects the change. newValue is cast to String, so a
            // non-string value throws.
            directoryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    return MainPreferenceFragment_.this.onVideoDirectoryChange(pref, (String) newValue);
                }
            });
        }
        ListPreference accountPreference = googleAccountPreference;
        if (accountPreference != null) {
            // Unlike the directory listener, this always returns true, so the account choice is
            // stored whatever onGoogleAccountChange does.
            accountPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MainPreferenceFragment_.this.onGoogleAccountChange(preference, (String) newValue);
                    return true;
                }
            });
        }
        Preference preference = findPreference(getString(R.string.PRF_BACKGROUND_RECORD));
        if (preference != null) {
            // Click listeners forward the handler's boolean, where true marks the click as
            // handled. Preferences whose key is absent get no listener.
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference eventParam0) {
                    return MainPreferenceFragment_.this.onBackgroundRecordClick(eventParam0);
                }
            });
        }
        Preference autoUploadPref = autoUploadPreference;
        if (autoUploadPref != null) {
            autoUploadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference eventParam0) {
                    return MainPreferenceFragment_.this.onAutoUploadClick(eventParam0);
                }
            });
        }
        Preference initNoticePref = findPreference(getString(R.string.PRF_INIT_NOTICE));
        if (initNoticePref != null) {
            initNoticePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference eventParam0) {
                    return MainPreferenceFragment_.this.onInitNoticeClick(eventParam0);
                }
            });
        }
        Preference uploadVideoPref = findPreference(getString(R.string.PRF_UPLOAD_VIDEO));
        if (uploadVideoPref != null) {
            uploadVideoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference eventParam0) {
                    return MainPreferenceFragment_.this.onUploadVideoClick(eventParam0);
                }
            });
        }
        // Always reports the click as handled once sendLog returns.
        Preference sendLogPreference = findPreference(getString(R.string.KEY_SEND_LOG));
        if (sendLogPreference != null) {
            sendLogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference eventParam0) {
                    MainPreferenceFragment_.this.sendLog();
                    return true;
                }
            });
        }
        // afterPreferences runs last, when every field and listener above is in place.
        afterPreferences();
    }

}
