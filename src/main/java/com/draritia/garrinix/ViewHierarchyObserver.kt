/*
 * Keeps one observer per activity, keyed by its hashCode, that listens to global layout events on
 * the activity's root view. On each event it walks all child views and reports to EventLogger
 * those that pass ViewFilter and whose built text is 1 to 300 characters long. startRoutineScan
 * creates or reuses the observer and attaches it, which also runs a first scan; stopRoutineScan
 * removes and detaches it. Entry points return early while CrashReporter.isCrashing is true and
 * hand throwables to CrashReporter.handleThrowable instead of rethrowing. The activity is held
 * weakly, so scans stop without error once it is gone.
 */
package com.draritia.garrinix

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Detects view hierarchy changes and runs [EventLogger.report] after
 * [ViewTreeObserver.OnGlobalLayoutListener] is called.
 *
 * Skips views whose text is empty or longer than 300 characters.
 */
internal class ViewHierarchyObserver(activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Flipped with getAndSet so repeated attach or detach calls add or remove the listener at most
     * once per state change.
     */
    private var listening: AtomicBoolean = AtomicBoolean(false)
    private val activityRef: WeakReference<Activity> = WeakReference(activity)
    private val handler: Handler = Handler(Looper.getMainLooper())

    internal fun scheduleScan() {
        if (CrashReporter.isCrashing(this)) {
            return
        }
        try {
            val scan = Runnable { scanViews(this) }
            // Scans always run on the main thread: directly when already there, otherwise posted
            // to the main-looper handler.
            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                scan.run()
            } else {
                handler.post(scan)
            }
        } catch (e: Throwable) {
            CrashReporter.handleThrowable(e, this)
        }
    }

    companion object {
        /**
         * Keyed by activity.hashCode(), so a start and a stop for the same activity find the same
         * observer.
         */
        private val observers: MutableMap<Int, ViewHierarchyObserver> = hashMapOf()

        private fun getObservers(): MutableMap<Int, ViewHierarchyObserver>? {
            if (CrashReporter.isCrashing(ViewHierarchyObserver::class.java)) {
                return null
            }
            try {
                return observers
            } catch (e: Throwable) {
                CrashReporter.handleThrowable(e, ViewHierarchyObserver::class.java)
                return null
            }
        }

        private fun startScan(observer: ViewHierarchyObserver) {
            if (CrashReporter.isCrashing(ViewHierarchyObserver::class.java)) {
                return
            }
            try {
                observer.attach()
            } catch (e: Throwable) {
                CrashReporter.handleThrowable(e, ViewHierarchyObserver::class.java)
            }
        }

        private fun stopScan(observer: ViewHierarchyObserver) {
            if (CrashReporter.isCrashing(ViewHierarchyObserver::class.java)) {
                return
            }
            try {
                observer.detach()
            } catch (e: Throwable) {
                CrashReporter.handleThrowable(e, ViewHierarchyObserver::class.java)
            }
        }

        private fun scanViews(observer: ViewHierarchyObserver) {
            if (CrashReporter.isCrashing(ViewHierarchyObserver::class.java)) {
                return
            }
            try {
                // The inner catch drops every Exception from the scan; only other Throwables, such
                // as Errors, reach CrashReporter.
                try {
                    // If the activity has been collected or has no root view, the scan ends
                    // without reporting.
                    val rootView: View = ActivityViews.getRootView(observer.activityRef.get()) ?: return
                    val activity = observer.activityRef.get() ?: return

                    ViewUtils.listAllChildren(rootView).asSequence()
                            .filter { !ViewFilter.isExcluded(it) }
                            .forEach {
                                val buildView = ViewUtils.buildView(it)
                                // The built text must have 1 to 300 characters, so an empty view
                                // or a 301-character text is skipped.
                                if (buildView.isNotEmpty() && buildView.length <= 300) {
                                    EventLogger.report(it, rootView, activity.localClassName)
                                }
                            }
                } catch (e: Exception) {
                    // Nothing to handle
                }
            } catch (e: Throwable) {
                CrashReporter.handleThrowable(e, ViewHierarchyObserver::class.java)
            }
        }

        fun startRoutineScan(activity: Activity) {
            val hash = activity.hashCode()
            val map = getObservers()
            // getOrPut reuses an existing observer; a null map from getObservers ends the call.
            val observer = map?.getOrPut(hash) { ViewHierarchyObserver(activity) } ?: return
            startScan(observer)
        }

        fun stopRoutineScan(activity: Activity) {
            val key = activity.hashCode()
            // Removed before detaching, so a later start builds a fresh observer for that
            // activity.
            val observer = getObservers()?.remove(key)
            if (observer != null) {
                stopScan(observer)
            }
        }
    }

    internal fun attach() {
        if (CrashReporter.isCrashing(this)) {
            return
        }
        try {
            // The flag is set before the root view is looked up, so it stays set even when no
            // listener is added; detach clears it.
            if (listening.getAndSet(true)) {
                return
            }
            val decor = ActivityViews.getRootView(activityRef.get()) ?: return
            val observer = decor.viewTreeObserver
            if (observer.isAlive) {
                observer.addOnGlobalLayoutListener(this)
                // Scans once right after attaching, so the current hierarchy is reported before
                // any layout change.
                scheduleScan()
            }
        } catch (e: Throwable) {
            CrashReporter.handleThrowable(e, this)
        }
    }

    internal fun detach() {
        if (CrashReporter.isCrashing(this)) {
            return
        }
        try {
            if (!listening.getAndSet(false)) {
                return
            }
            val decor = ActivityViews.getRootView(activityRef.get()) ?: return
            val observer = decor.viewTreeObserver
            // A dead ViewTreeObserver has nothing to remove, and calling remove on it is skipped.
            if (!observer.isAlive) {
                return
            }
            observer.removeOnGlobalLayoutListener(this)
        } catch (e: Throwable) {
            CrashReporter.handleThrowable(e, this)
        }
    }

    /**
     * Every layout pass of the root view triggers a full scan through scheduleScan.
     */
    override fun onGlobalLayout() {
        if (CrashReporter.isCrashing(this)) {
            return
        }
        try {
            scheduleScan()
        } catch (e: Throwable) {
            CrashReporter.handleThrowable(e, this)
        }
    }
}
