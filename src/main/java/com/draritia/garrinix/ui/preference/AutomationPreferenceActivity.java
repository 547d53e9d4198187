/*
 * Sets up the automation screen, which has Bluetooth start and stop device lists, a Google account
 * list, a Wi-Fi-only toggle and a Bluetooth automation checkbox. loadBluetoothDevices runs first
 * so the two device preferences are assigned before onPreferenceChange compares against them.
 * Paired devices are appended to the XML entries and cached as JSON in preferences, and that cache
 * is read back when no paired devices are reported. Without the full version, device choices whose
 * values are not numeric are rejected and the Bluetooth checkbox is forced off. With it, the
 * checkbox enables or disables the WifiEventReceiver component.
 */
package com.draritia.garrinix.ui.preference;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.BasePreferenceActivity;
import com.draritia.garrinix.DialogUtils;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.R;
import com.draritia.garrinix.receiver.WifiEventReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class AutomationPreferenceActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * The four fields are assigned in initPreferences and loadBluetoothDevices, and the click and
     * change handlers compare against them by identity.
     */
    ListPreference accountPref;
    ListPreference startDevicePref;
    ListPreference stopDevicePref;
    CheckBoxPreference bluetoothCheckPref;

    @Override
    protected int getPreferenceResId() {
        return R.xml.preference_automation;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_action_computer;
    }

    @Override
    protected void initPreferences() {
        // This must come first because it assigns startDevicePref and stopDevicePref and registers
        // their change listeners.
        loadBluetoothDevices();
        bluetoothCheckPref = (CheckBoxPreference) findPreference("dhxhdjqfhem");
        accountPref = (ListPreference) findPreference("djqfhemdjzkdnsxm");
        if (bluetoothCheckPref != null) {
            bluetoothCheckPref.setOnPreferenceClickListener(this);
        }

        // Only accounts of type "com.google" are listed. Each name serves as both entry and value,
        // so the stored value is the account name itself.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");

        if (accounts != null && accounts.length != 0) {
            String[] accountNames = new String[accounts.length];

            for (int i = 0; i < accounts.length; ++i) {
                accountNames[i] = accounts[i].name;
            }

            accountPref.setOnPreferenceChangeListener(this);
            accountPref.setEntries(accountNames);
            accountPref.setEntryValues(accountNames);
        } else {
            // With no accounts the list is disabled and no change listener is attached.
            accountPref.setEnabled(false);
        }

        Preference wifiPrefs = findPreference("djqfhemghkdlvkdl");
        wifiPrefs.setOnPreferenceClickListener(this);

        // A missing key reads as true. In that case the summary from the XML is kept, and it is
        // replaced only when the flag is false.
        boolean wifiOnly = AppPrefs.getBoolean("djqfhemghkdlvkdl", true);
        if (!wifiOnly) {
            wifiPrefs.setSummary(getString(R.string.camera_upload_tour_connection_wifi_3g));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // The base class handles the change first, and the value returned here decides whether the
        // new value is kept.
        super.onPreferenceChange(preference, value);

        boolean preferenceChangeResult = true;

        // Only list-typed values coming from the start or stop device preference are checked. Any
        // other change is accepted.
        if ((preference.equals(startDevicePref) || preference.equals(stopDevicePref)) && value instanceof List<?>) {
            List<?> devices = (List<?>) value;

            // Without the full version every selected id must parse as an int. A Bluetooth address
            // contains colons, so picking a paired device throws at the first such id, shows the
            // upgrade dialog and rejects the change.
            if (AppPrefs.isFullVersion(this) == false) {
                try {
                    for (Object id : devices) {
                        Integer.parseInt(id.toString());
                    }
                } catch (NumberFormatException e) {
                    confirmDialog = DialogUtils.showUpgradeDialog(this);
                    preferenceChangeResult = false;
                }
            }
        }

        return preferenceChangeResult;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        boolean processed = true;
        if ("djqfhemghkdlvkdl".equals(key)) {
            // The stored flag, defaulting to true, is negated and saved. On a fresh install the
            // first click therefore sets it to false and shows the Wi-Fi-plus-3G summary.
            boolean wifiOnly = !AppPrefs.getBoolean("djqfhemghkdlvkdl", true);
            AppPrefs.getPreferences().edit().putBoolean("djqfhemghkdlvkdl", wifiOnly).apply();
            if (wifiOnly) {
                preference.setSummary(getString(R.string.camera_upload_tour_connection_wifi_only));
            } else {
                preference.setSummary(getString(R.string.camera_upload_tour_connection_wifi_3g));
            }
        } else if ("dhxhdjqfhem".equals(key)) {
            // Without the full version the checkbox is forced back to unchecked and the upgrade
            // dialog replaces confirmDialog.
            if (AppPrefs.isFullVersion(this) == false) {
                ((CheckBoxPreference) preference).setChecked(false);
                AppPrefs.getPreferences().edit().putBoolean("dhxhdjqfhem", false);
                confirmDialog = DialogUtils.showUpgradeDialog(this);
            } else {
                // The checkbox's current state drives the rest. onSettingsChanged runs only when
                // it is checked.
                boolean blePref = bluetoothCheckPref.isChecked();

                if (blePref) {
                    onSettingsChanged();
                }

                // Checked maps to ENABLED and unchecked to DISABLED for the receiver.
                // DONT_KILL_APP keeps the app running while the component state changes.
                int componentEnabledSetting = blePref ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                getPackageManager().setComponentEnabledSetting(new ComponentName(this, WifiEventReceiver.class), componentEnabledSetting, PackageManager.DONT_KILL_APP);
            }
        } else {
            // Returning false leaves clicks on any other key to default handling.
            processed = false;
        }
        return processed;
    }

    /**
     * Merges the static entries from the XML with the known Bluetooth devices, then gives
     * identical entry and value arrays to both the start and stop lists.
     */
    void loadBluetoothDevices() {
        startDevicePref = (ListPreference) findPreference("dhxhtmxkxm");
        stopDevicePref = (ListPreference) findPreference("dhxhtmxkq");

        // With no Bluetooth adapter a toast is shown and both lists keep their XML contents, with
        // no change listeners attached.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            // These are mutable copies of the start preference's XML arrays, so devices are
            // appended after the static entries. The same arrays also feed the stop list.
            List<CharSequence> entries = new ArrayList<>(Arrays.asList(startDevicePref.getEntries()));
            List<CharSequence> entryValues = new ArrayList<>(Arrays.asList(startDevicePref.getEntryValues()));

            // If there are paired devices
            if (pairedDevices != null && !pairedDevices.isEmpty()) {
                // 목록 디스크에 영구저장용
                JSONArray jsonArray = new JSONArray();

                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    entries.add(device.getName());
                    entryValues.add(device.getAddress());
                    // Each device is cached as "name/address", and the fallback branch below
                    // splits on that slash.
                    jsonArray.put(device.getName() + "/" + device.getAddress());
                }

                if(jsonArray.length() > 0) {
                    // The cache is overwritten with the current paired set every time devices are
                    // found.
                    AppPrefs.getPreferences().edit().putString("qmffnxntmelqkdltltm", jsonArray.toString()).apply();
                }
            } else {
                // When no paired devices are reported, the last cached list is used instead.
                String deviceInfoStr = AppPrefs.getString("qmffnxntmelqkdltltm", null);

                if (deviceInfoStr != null) {
                    try {
                        JSONArray infoArray = new JSONArray(deviceInfoStr);
                        for (int i = 0 ; i < infoArray.length() ; i ++) {
                            // Part 0 of the split is the label and part 1 the value. A malformed
                            // element throws and is logged, and any entries added before it are
                            // kept.
                            String[] infoStrs = infoArray.getString(i).split("/");
                            entries.add(infoStrs[0]);
                            entryValues.add(infoStrs[1]);
                        }
                    } catch (Exception e) {
                        Logger.w(e);
                    }
                }
            }

            // Each toArray call creates a fresh array, so the start and stop preferences do not
            // share array instances.
            startDevicePref.setEntries(entries.toArray(new CharSequence[entries.size()]));
            startDevicePref.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
            stopDevicePref.setEntries(entries.toArray(new CharSequence[entries.size()]));
            stopDevicePref.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));

            startDevicePref.setOnPreferenceChangeListener(this);
            stopDevicePref.setOnPreferenceChangeListener(this);
        } else {
            AutoApplication.showToast(R.string.turn_on_bluetooth);
        }
    }
}
