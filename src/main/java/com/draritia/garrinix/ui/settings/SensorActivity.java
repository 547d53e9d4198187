/*
 * Builds the sensor settings tab and adds Bluetooth devices to its auto-start and auto-stop lists.
 * loadBluetoothDevices appends each paired device's name and address to the entries already
 * defined for auto-start, and it gives both preferences the same lists. It also caches the pairs
 * as a JSON array of "name/address" strings. When no paired devices are returned, it reads the
 * cached array instead. onPreferenceChange accepts only integer values from non-pro users.
 */
package com.draritia.garrinix.ui.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.draritia.garrinix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

import unnamed.AutoPreferences;
import unnamed.BasePreferenceActivity;
import unnamed.LogHelper;
import unnamed.ProPrompt;

public class SensorActivity extends BasePreferenceActivity implements OnPreferenceChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preference_sensor);
		getListView().setScrollingCacheEnabled(false);
		
		loadBluetoothDevices();
		
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ret = true;
		// Returning false rejects the change, so the stored value stays as it was.
		if(!AutoPreferences.isPro(this)) {
			try {
				// Without pro only the numeric values are accepted, not device addresses.
				Integer.parseInt(newValue.toString());
			} catch (NumberFormatException e) {
				ProPrompt.show(this);
				ret = false;
			}
			
		}
		return ret;
	}
	
	void loadBluetoothDevices() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// With no Bluetooth adapter, both lists keep their resource entries and no change listener
		// is registered.
		if (mBluetoothAdapter == null) return;
		
		ListPreference prfAutoStart = (ListPreference)findPreference("dhxhtmxkxm");
		ListPreference prfAutoStop = (ListPreference)findPreference("dhxhtmxkq");
		Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
		// Both lists start from the auto-start preference's resource entries, so auto-stop ends up
		// with exactly the same choices.
		List<CharSequence> entries = new ArrayList<CharSequence>(Arrays.asList(prfAutoStart.getEntries()));
		List<CharSequence> entryValues = new ArrayList<CharSequence>(Arrays.asList(prfAutoStart.getEntryValues()));
		
		// The cache is only rewritten when paired devices are actually returned.
		if (mPairedDevices != null && !mPairedDevices.isEmpty()) {
			JSONArray preferenceJsonArray = new JSONArray();
			for (BluetoothDevice bt : mPairedDevices) {
				entries.add(bt.getName());
				entryValues.add(bt.getAddress());
				preferenceJsonArray.put(bt.getName() + "/" + bt.getAddress());
			}

			if (preferenceJsonArray.length() > 0)
				AutoPreferences.get().edit()
						.putString("qmffnxntmelqkdltltm", preferenceJsonArray.toString())
						.commit();
		}
		else {
			String jsonArrayString = AutoPreferences.get().getString("qmffnxntmelqkdltltm", null);
			if (jsonArrayString != null) {
				try {
					JSONArray preferenceJsonArray = new JSONArray(jsonArrayString);

					for (int i = 0; i < preferenceJsonArray.length(); i++) {
						String bondedDeviceJsonString = preferenceJsonArray.getString(i);
						// An element such as "Headset/AB" splits into the label "Headset" and the
						// value "AB".
						String[] nameAndAddress = bondedDeviceJsonString.split("/");

						entries.add(nameAndAddress[0]);
						entryValues.add(nameAndAddress[1]);
					}

				} catch (Exception e) {
					// A parse error is only logged; any pairs added before it stay in the lists.
					LogHelper.warn(e);
				}
			}
		}

		// Each setter gets its own new array from toArray.
		prfAutoStart.setEntries(entries.toArray(new CharSequence[entries.size()]));
		prfAutoStart.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
		prfAutoStop.setEntries(entries.toArray(new CharSequence[entries.size()]));
		prfAutoStop.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
		prfAutoStart.setOnPreferenceChangeListener(this);
		prfAutoStop.setOnPreferenceChangeListener(this);
	}
}
