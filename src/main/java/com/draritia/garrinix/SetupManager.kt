/*
 * Builds and holds the ordered list of setup steps, one per preference key. buildSteps calls
 * addStep in a fixed sequence, and addStep skips any step whose key is already stored, so only
 * settings without a stored value appear. Some steps depend on the locale's country, the canUsePro
 * check, the auto-upload flag, write permission and storage count. getInstance creates the single
 * instance and fills it lazily; reset rebuilds the list only when it is non-empty.
 */
package com.draritia.garrinix

import android.content.Context
import com.draritia.garrinix.ui.setup.SetupStep
import java.util.Locale

class SetupManager private constructor() {
    /**
     * Read from the App singleton at construction, so App must be ready before the first
     * getInstance call.
     */
    private var context: Context = App.getInstance().context
    /**
     * Kept in insertion order; getInstance treats an empty list as not yet built.
     */
    val steps = ArrayList<SetupStep>()

    /**
     * Returns true only when the step is added, that is when its preference key is absent from the
     * stored preferences.
     */
    fun addStep(step: SetupStep): Boolean {
        var success = false
        if (PrefKeys.getPreferences().contains(step.preferenceKey).not()) {
            success = steps.add(step)
        }
        return success
    }

    /**
     * The timestamp is written only if the trial step was actually added; any exception is logged
     * and swallowed so buildSteps goes on.
     */
    fun addTrialStep() {
        try {
            val trialSucceeded = addStep(
                SetupStep(1, "xmfkdldjf")
                    .withTitleResource(R.string.dialog_trial_title)
                    .withSummaryResource(R.string.dialog_trial_message)
                    .withDefaultChecked(true)
            )
            if (trialSucceeded) {
                PrefKeys.edit2().putLong("vjtmxmalffltm", System.currentTimeMillis())
                    .apply()
            }
        } catch (e: Exception) {
            Logger2.error(e)
        }
    }

    /**
     * Step order follows the order of these calls, and steps whose keys already exist are dropped,
     * so the list may be shorter than the calls or empty.
     */
    fun buildSteps() {
        addStep(
            SetupStep(3, "vjtmxmtmxkxm")
                .withTitleResource(R.string.start_title)
                .withSummaryResource(R.string.start_summary)
        )

        addStep(
            SetupStep(0, PrefKeys.speedUnitPref)
                .withTitleResource(R.string.settings_speed_unit)
                .withSummaryResource(R.string.settings_speed_unit_summary)
                .withEntryResources(
                    R.array.settings_speed_unit_entries,
                    R.array.settings_speed_unit_entriesvalues
                )
                .also {
                    // Index into the entry arrays, for example 0 for a US locale and 1 for any
                    // country other than GB, US or MM.
                    it.defaultPosition =
                        if (isImperialRegion) 0 else 1
                }
        )

        addStep(
            SetupStep(1, PrefKeys.autoArchivePref)
                .withTitleResource(R.string.settings_auto_archive)
                .withSummaryResource(R.string.settings_auto_archive_summary)
                .withDefaultChecked(true)
        )

        addStep(
            SetupStep(2, PrefKeys.callNumberPref)
                .withTitleResource(R.string.settings_call_number)
                .withSummaryResource(R.string.settings_call_number_summary)
                .also { it.defaultText = "911" }
        )

        addStep(
            SetupStep(1, "AUDIO")
                .withTitleResource(R.string.settings_audio)
                .withSummaryResource(R.string.settings_audio_summary)
                .withDefaultChecked(false)
        )

        addStep(
            SetupStep(0, PrefKeys.videoStorageLimitPref)
                .withTitleResource(R.string.settings_video_limit)
                .withSummaryResource(R.string.settings_video_limit_summary)
                .withEntryResources(
                    R.array.settings_video_limit_entries,
                    R.array.settings_video_limit_entriesvalues
                )
                .also { it.defaultPosition = 8 }
        )

        addStep(
            SetupStep(0, PrefKeys.recordIntervalPref)
                .withTitleResource(R.string.settings_record_interval)
                .withSummaryResource(R.string.settings_record_interval_summary)
                .withEntryResources(
                    R.array.settings_interval_large_entries,
                    R.array.settings_interval_large_entriesvalues
                )
                .also { it.defaultPosition = 6 }
        )

        // When canUsePro fails, these steps are skipped and the trial step is tried only if
        // LicenseVerifier reports it is not available.
        if (PrefKeys.PermissionChecker.canUsePro(context)) {

            addStep(
                SetupStep(1, PrefKeys.backgroundRecordPref)
                    .withTitleResource(R.string.settings_background_record)
                    .withSummaryResource(R.string.settings_background_record_summary)
                    .withDefaultChecked(true)
            )
            // Offered only when auto-upload is already stored as true; an unset value reads as
            // false.
            if (PrefReader.getBoolean(
                    PrefKeys.autoUploadPref, false
                )
            ) {
                addStep(
                    SetupStep(0, PrefKeys.selectiveUploadPref)
                        .withTitleResource(R.string.selective_upload)
                        .withSummaryResource(R.string.settings_auto_upload_summary)
                        .withEntryResources(
                            R.array.selective_upload_entries,
                            R.array.selective_upload_values
                        )
                        .also { it.defaultPosition = 1 }
                )
            }

            try {
                // The storage choice needs write permission and more than one storage; names are
                // shown and paths are stored. Any Throwable is logged so the later steps are still
                // added.
                if (AutoIntent.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    val storages = StorageLister().getStorages()
                    if (storages.size > 1) {
                        val entries = Array(storages.size) { i -> storages[i].name }
                        val values = Array(storages.size) { i -> storages[i].path }

                        addStep(
                            SetupStep(0, PrefKeys.videoStoragePref)
                                .withTitleResource(R.string.settings_directory)
                                .withSummaryResource(R.string.settings_directory_summary)
                                .withEntries(entries, values)
                                .also { it.defaultPosition = 0 }
                        )
                    }
                }
            } catch (e: Throwable) {
                Logger2.error(e)
            }

        } else {
            val licenseVerifier = LicenseVerifier(context)
            if (licenseVerifier.isAvailable().not()) {
                addTrialStep()
            }
        }

        // Added last in every branch, so it ends the list whenever its key is unset.
        addStep(
            SetupStep(1, PrefKeys.reportPref)
                .withTitleResource(R.string.settings_report)
                .withSummaryResource(R.string.settings_report_summary)
                .withDefaultChecked(true)
        )
    }

    /**
     * Recomputed on each read from the default locale's country code.
     */
    val isImperialRegion: Boolean
        get() {
            var isImperialRegion = false
            val country = Locale.getDefault().country
            if ("GB" == country || "US" == country || "MM" == country) {
                isImperialRegion = true
            }
            return isImperialRegion
        }

    companion object {
        private var instance: SetupManager? = null

        @Synchronized
        fun getInstance(): SetupManager {
            if (instance == null) {
                instance = SetupManager()
            }
            // An empty list is rebuilt here, so if every key is already stored, buildSteps runs
            // again on each call.
            if (instance!!.steps.isEmpty()) instance!!.buildSteps()
            if (App.isDebug()) Logger2.debug("SetupManager", "getInstance() - preferences size: ${instance!!.steps.size}")
            return instance!!
        }

        @JvmStatic
        @Synchronized
        fun reset() {
            // Clears and rebuilds a non-empty list, dropping steps whose keys have since been
            // stored; otherwise it only logs.
            if (instance != null && instance!!.steps.isEmpty().not()) {
                instance!!.steps.clear()
                instance!!.buildSteps()
            }
            if (App.isDebug()) Logger2.debug("SetupManager", "reset()")
        }
    }
}
