/*
 * Builds the main settings screen from an XML resource, then binds behaviour to it once the view
 * exists. onCreatePreferences must inflate the hierarchy before onViewCreated calls
 * bindPreferences, because the lateinit fields are filled there by key lookups that throw when a
 * key is missing. Pro-only options (storage volume, auto upload, background recording) check
 * PrefKeys.PermissionChecker.canUsePro and revert themselves otherwise. Storage volumes and paired
 * Bluetooth devices are gathered on the IO scheduler and applied on the main thread. Every dialog
 * shown is kept in the `dialog` property so onDestroy can dismiss it.
 */
package com.draritia.garrinix.ui.preference

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.View

import androidx.annotation.StringRes
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference

import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.Analytics
import com.draritia.garrinix.App
import com.draritia.garrinix.BaseSettingsFragment
import com.draritia.garrinix.EventParamsBuilder
import com.draritia.garrinix.FeatureFlags
import com.draritia.garrinix.Logger2
import de.greenrobot.event.EventBus
import com.draritia.garrinix.LabeledValues
import com.draritia.garrinix.LogFiles
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.PrefReader
import com.draritia.garrinix.R
import com.draritia.garrinix.StorageLister
import com.draritia.garrinix.TaskQueue
import com.draritia.garrinix.DebugLog
import com.draritia.garrinix.ui.preference.widget.AppListPreference
import com.draritia.garrinix.ui.preference.widget.GoogleAccountPreference
import com.draritia.garrinix.util.AutoFileProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.json.JSONArray

class MainPreferenceFragment : BaseSettingsFragment() {
    /**
     * Holds work waiting on the background-recording warning; this class only calls runPending,
     * from that dialog's OK button.
     */
    private var taskQueue = TaskQueue()

    private lateinit var storagePreference: ListPreference
    private lateinit var googleAccountPreference: GoogleAccountPreference
    lateinit var autoUploadPreference: SwitchPreference
    private lateinit var autoStartPreference: MultiSelectListPreference
    private lateinit var autoStartCategory: PreferenceCategory
    private lateinit var autoStopPreference: MultiSelectListPreference
    private lateinit var uploadOptionsPreference: Preference
    private lateinit var multitaskingPreference: AppListPreference
    private lateinit var backgroundRecordingPreference: SwitchPreference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        // Inflates the hierarchy that bindPreferences later searches; without it every `!!` lookup
        // there would throw.
        setPreferencesFromResource(R.xml.preference_main, rootKey)
    }

    @get:StringRes
    override val titleResId: Int
        get() = R.string.settings

    /**
     * Called from onViewCreated. Each required preference is looked up with `!!`, so a key absent
     * from the XML crashes here rather than later in a listener.
     */
    private fun bindPreferences() {
        if (App.isDebug()) {
            DebugLog.begin("MainPreferenceFragment - onViewCreated()")
        }

        // The safe call makes this a no-op when the XML has no developer entry.
        findPreference<Preference>("PRF_DEVELOPER")?.let { preferenceScreen.removePreference(it) }
        storagePreference = findPreference<ListPreference>(getString(R.string.PRF_VIDEO_STORAGE))!!
        googleAccountPreference = findPreference<GoogleAccountPreference>(getString(R.string.PRF_GOOGLE_ACCOUNT))!!
        autoUploadPreference = findPreference<SwitchPreference>(getString(R.string.PRF_AUTO_UPLOAD))!!
        autoStartPreference = findPreference<MultiSelectListPreference>(getString(R.string.PRF_AUTO_START))!!
        autoStartCategory = findPreference<PreferenceCategory>(getString(R.string.PRF_AUTO_START_CATEGORY))!!
        autoStopPreference = findPreference<MultiSelectListPreference>(getString(R.string.PRF_AUTO_STOP))!!
        uploadOptionsPreference = findPreference(getString(R.string.PRF_UPLOAD))!!
        multitaskingPreference = findPreference<AppListPreference>(getString(R.string.PRF_MULTITASKING_APP))!!
        backgroundRecordingPreference = findPreference<SwitchPreference>(getString(R.string.PRF_BACKGROUND_RECORD))!!
        // Replaces the process VM policy with one built from an empty builder, so no VM checks are
        // enabled, before the log zip is shared; returning true marks the click handled.
        findPreference<Preference>(getString(R.string.KEY_SEND_LOG))?.setOnPreferenceClickListener { pref: Preference? ->
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
            sendLogs()
            true
        }
        // These binders read the fields assigned above, so they must run after all lookups;
        // bindGoogleAccountPreference, for example, touches both upload preferences.
        bindStoragePreference()
        bindGoogleAccountPreference()
        bindBackgroundRecordingPreference()
        bindAutoUploadPreference()
        // getDefaultAdapter returns null on hardware without Bluetooth; loadBondedDevices then
        // yields null, which takes the error path and removes the auto-start category.
        loadBluetoothDevices(BluetoothAdapter.getDefaultAdapter())

        // List what each sub-screen contains
        setPreferenceSummary(
            findPreference("PRF_ADVANCED"),
            "UI " + getString(R.string.settings) + ", " + getString(R.string.location) + ", " +
                getString(R.string.settings_call_number) + ", " + getString(R.string.settings_init)
        )
        setPreferenceSummary(
            findPreference("PRF_INFORMATION"),
            getString(R.string.go_rating) + ", " + getString(R.string.faq) + ", " + getString(R.string.e_mail)
        )

        // Update analytics
        Analytics.logEvent(
            "view_item_list",
            EventParamsBuilder().put("item_category", "Settings").put("item_id", "MainPreferenceFragment").build()
        )

        if (App.isDebug()) {
            DebugLog.end("MainPreferenceFragment - onViewCreated()")
        }
    }

    /**
     * The listener returns false, so the framework does not store newValue; it only enables or
     * disables the two upload preferences. A null value (no account) disables both.
     */
    private fun bindGoogleAccountPreference() {
        googleAccountPreference.setOnPreferenceChangeListener { preference, newValue: Any? ->
            uploadOptionsPreference = findPreference("PRF_UPLOAD")!!
            uploadOptionsPreference.isEnabled = newValue != null
            autoUploadPreference.isEnabled = newValue != null
            false
        }

        // Initial state: an account is treated as chosen exactly when the account preference has a
        // summary.
        uploadOptionsPreference.isEnabled = googleAccountPreference.summary != null
        autoUploadPreference.isEnabled = googleAccountPreference.summary != null
    }

    private fun bindAutoUploadPreference() {
        // By the time this listener runs the switch has already toggled, so isChecked is the new
        // state and the dialog and account picker only appear when turning upload on.
        autoUploadPreference.setOnPreferenceClickListener { preference: Preference? ->
            if (PrefKeys.PermissionChecker.canUsePro(hostActivity())) {
                if (autoUploadPreference.isChecked) {
                    showUploadDialog()
                    GoogleAccountPreference.launchAccountPicker(activity!!)
                }
            } else {
                // Undoes the toggle in the UI and also writes false directly, so the stored value
                // matches even though the click was consumed.
                autoUploadPreference.isChecked = false
                PrefKeys.edit2().putBoolean(PrefKeys.autoUploadPref, false).apply()
                dialog = ActivityHelper.createProMessageDialog(hostActivity(), "Main Settings - Upload")
            }
            true
        }
    }

    private fun bindBackgroundRecordingPreference() {
        // The switch has already toggled here. Turning it off clears the chosen multitasking app
        // and restores its default summary; turning it on only shows the warning.
        backgroundRecordingPreference.setOnPreferenceClickListener { preference: Preference? ->
            if (PrefKeys.PermissionChecker.canUsePro(hostActivity())) {
                if (backgroundRecordingPreference.isChecked) {
                    showBackgroundDialog()
                } else {
                    multitaskingPreference.value = null
                    multitaskingPreference.setSummary(R.string.settings_multitasking_app_summary)
                }
            } else {
                backgroundRecordingPreference.isChecked = false
                PrefKeys.edit2().putBoolean(PrefKeys.backgroundRecordPref, false).apply()
                dialog = ActivityHelper.createProMessageDialog(hostActivity(), "Main Settings - Background")
            }
            // Returning false leaves the framework's default click handling to proceed after this
            // listener.
            false
        }
    }

    private fun bindStoragePreference() {
        // Returns false so the framework never stores newValue itself. Pro users get it applied
        // through storagePreference.value, which saves it; others are reset to the default volume
        // and shown the pro dialog.
        storagePreference.setOnPreferenceChangeListener { preference: Preference?, newValue: Any? ->
            val choice = newValue.toString()
            if (PrefKeys.PermissionChecker.canUsePro(hostActivity())) {
                storagePreference.value = newValue.toString()
                saveVideoStorageAnalytics(choice)
            } else {
                storagePreference.value = FeatureFlags.Storage.getDefaultVolume()
                dialog = ActivityHelper.createProMessageDialog(hostActivity(), "Main Settings - Storage")
            }
            false
        }

        // Runs on the IO scheduler. The callable returns null when no volumes are found or the
        // lister throws; RxJava 2 turns a null from fromCallable into an error, which lands in the
        // second subscriber and disables the preference.
        Single.fromCallable {
            try {
                val storageList = storageLister.getStorages()
                if (storageList.size >= 1) {
                    val labels = ArrayList<CharSequence?>(storageList.size)
                    val values = ArrayList<CharSequence?>(storageList.size)
                    val size = storageList.size
                    // Labels and values are filled in the same order, so index i of entries names
                    // the path at index i of entryValues.
                    for (i in 0 until size) {
                        labels.add(storageList[i].name)
                        values.add(storageList[i].path)
                    }
                    return@fromCallable LabeledValues(labels, values)
                }
            } catch (e: Exception) {
                Logger2.error(e)
            }
            null
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    storagePreference.entries = it!!.labels().toTypedArray()
                    storagePreference.isEnabled = true
                    storagePreference.entryValues = it.values().toTypedArray()
                },
                {
                    storagePreference.isEnabled = false
                }
            )
    }

    /**
     * Linear search of entryValues for the chosen path; the matching label is logged under a
     * parameter key equal to the device model. Any throwable, such as entries still being null, is
     * only logged.
     */
    private fun saveVideoStorageAnalytics(choice: String) {
        try {
            for (i in 0 until storagePreference.entryValues.size) {
                if (storagePreference.entryValues.get(i) == choice) {
                    Analytics.logEvent(
                        "video_storage",
                        EventParamsBuilder().put(Build.MODEL, storagePreference.entries.get(i).toString()).build()
                    )
                    // Stops at the first match, so a duplicate path logs one event.
                    break
                }
            }
        } catch (e: Throwable) {
            Logger2.error(e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Dismisses whichever dialog the listeners last stored so it does not outlive the
        // fragment.
        ActivityHelper.dismissDialog(dialog)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The binders need the preference hierarchy inflated by onCreatePreferences, which has
        // already run by this point.
        bindPreferences()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Both multi-select lists receive the same labels (device names) and values (addresses). A
     * null or failed load removes the whole auto-start category from the screen.
     */
    fun loadBluetoothDevices(adapter: BluetoothAdapter?) {
        Single.fromCallable {
                loadBondedDevices(adapter)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    autoStartPreference.entries = it!!.labels().toTypedArray()
                    autoStartPreference.entryValues = it.values().toTypedArray()
                    autoStopPreference.entries = it!!.labels().toTypedArray()
                    autoStopPreference.entryValues = it.values().toTypedArray()
                },
                {
                    Logger2.error(it)
                    preferenceScreen.removePreference(autoStartCategory)
                })
    }

    /**
     * Not cancelable, so the user must press OK; that closes the dialog and then runs the queued
     * tasks.
     */
    private fun showBackgroundDialog() {
        val builder = AlertDialog.Builder(hostActivity())
        builder.setTitle(getString(R.string.dialog_caution_title))
            .setCancelable(false)
            .setIcon(ActivityHelper.TintedDrawables.getDefaultTinted(R.drawable.ic_info_24))
            .setMessage(getString(R.string.dialog_background_message))
            .setPositiveButton(android.R.string.ok) { dialogInterface: DialogInterface, which: Int ->
                dialogInterface.cancel()
                taskQueue.runPending()
            }
        dialog = builder.create()
        dialog!!.show()
    }

    private val disposables = CompositeDisposable()
    /**
     * Field initializers run at construction, so this exists before bindStoragePreference uses it
     * on the IO thread.
     */
    private var storageLister = StorageLister()

    /**
     * Runs on the main thread from the click listener. Zips every entry of the log folder into
     * Logs.zip in the external cache dir, overwriting any earlier zip, then offers it through a
     * share chooser.
     */
    private fun sendLogs() {
        try {
            val file = File(App.getInstance().getContext().getExternalCacheDir(), "Logs.zip")
            val fileOutputStream = FileOutputStream(file)
            val zipOutputStream = ZipOutputStream(fileOutputStream)
            val directory = LogFiles.getLogFolder()
            val files = directory!!.listFiles()
            var fileInputStream: FileInputStream
            var entry: ZipEntry
            var bytesRead: Int
            // Each file is copied in 1024-byte chunks until read returns -1.
            val bytesIn = ByteArray(1024)
            Log.d("", "Zip directory: " + directory.getName())

            // Traverse through directory and add to zip file
            for (file: File? in files) {
                Log.d("", "Adding file: " + file!!.getName())
                fileInputStream = FileInputStream(file)
                // Entries use bare file names, so the zip is flat.
                entry = ZipEntry(file.getName())
                zipOutputStream.putNextEntry(entry)
                while (fileInputStream.read(bytesIn).also { bytesRead = it } > 0) {
                    zipOutputStream.write(bytesIn, 0, bytesRead)
                }
                zipOutputStream.closeEntry()
                fileInputStream.close()
            }
            zipOutputStream.close()
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.setType("text/plain")
            val contentUri =
                AutoFileProvider.getFileUri(activity!!.applicationContext, file)
            emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            activity!!.startActivity(
                Intent.createChooser(
                    emailIntent,
                    "Send email..."
                )
            )
        } catch (e: IOException) {
            // Only IOException is caught; other exceptions propagate to the click listener.
            Log.e("", e.message!!)
        }
    }

    companion object {
        /**
         * Returns names and addresses of paired devices, or null when none can be found. With
         * pairs present the list is cached as JSON strings "name/address", e.g.
         * ["Headset/AA:BB:CC:DD:EE:FF"]. When the adapter reports no pairs, that cache is read
         * back and each string split on "/" into name [0] and address [1]. A malformed cache is
         * logged and yields whatever was parsed before the failure.
         */
        private fun loadBondedDevices(adapter: BluetoothAdapter?): LabeledValues? {
            if (adapter == null) return null
            val bondedDevices: MutableSet<BluetoothDevice>? = adapter.bondedDevices
            val deviceNames = ArrayList<CharSequence?>()
            val deviceAddresses = ArrayList<CharSequence?>()
            // An empty set is treated like null, so the cached list is used instead.
            if (bondedDevices == null || bondedDevices.isEmpty()) {
                val bluetoothDevicesStr: String? = PrefReader.getString("BLUETOOTH_DEVICES", null)
                if (bluetoothDevicesStr != null) {
                    try {
                        val bluetoothDevicesArray = JSONArray(bluetoothDevicesStr)
                        for (i in 0 until bluetoothDevicesArray.length()) {
                            val deviceNameAndAddress: Array<String> =
                                bluetoothDevicesArray.getString(i).split("/").toTypedArray()
                            deviceNames.add(deviceNameAndAddress[0])
                            deviceAddresses.add(deviceNameAndAddress[1])
                        }
                    } catch (e: Exception) {
                        Logger2.error(e)
                    }
                }
            } else {
                val jsonArray = JSONArray()
                for (bluetoothDevice: BluetoothDevice in bondedDevices) {
                    deviceNames.add(bluetoothDevice.name)
                    deviceAddresses.add(bluetoothDevice.address)
                    jsonArray.put(bluetoothDevice.name + "/" + bluetoothDevice.address)
                }
                if (jsonArray.length() > 0) {
                    PrefKeys.edit2().putString("BLUETOOTH_DEVICES", jsonArray.toString()).apply()
                }
            }
            // A null result reaches fromCallable in loadBluetoothDevices and becomes its error
            // path.
            if (!deviceNames.isEmpty()) {
                return LabeledValues(deviceNames, deviceAddresses)
            }
            return null
        }
    }
}
