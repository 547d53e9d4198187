/*
 * Tracks whether the activity is between onStart and onStop and between onResume and onPause, and
 * mirrors any new title onto the support action bar. Each flag is cleared before the super call on
 * the way down and set after it on the way up.
 */
package com.draritia.garrinix

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

abstract class BaseActivity : AppCompatActivity() {
    private var resumed: Boolean = false
    private var started: Boolean = false
    private var views: MutableMap<Int, View> = mutableMapOf()

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onStart() {
        super.onStart()
        started = true
    }

    override fun onStop() {
        started = false
        super.onStop()
    }

    fun isActivityResumed(): Boolean {
        return resumed
    }

    override fun setTitle(titleId: Int) {
        super.setTitle(titleId)
        // The safe call skips the action bar when none is set, for example before setupToolbar, so
        // then only the window title changes.
        supportActionBar?.setTitle(titleId)
    }

    fun isActivityStarted(): Boolean {
        return started
    }

    /** The toolbar as this screen's action bar, with the up button. */
    fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun setTitle(title: CharSequence) {
        super.setTitle(title)
        supportActionBar?.setTitle(title)
    }

}
