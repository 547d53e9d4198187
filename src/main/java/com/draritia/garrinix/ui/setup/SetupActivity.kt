/*
 * Runs a paged setup wizard whose steps arrive as a parcelable list under the intent extra
 * "KEY_PREFS". The pager adapter builds a StartItemView for each step on first use and caches it
 * in pageViews by position. The current page saves its setting when the user starts a swipe or
 * presses next. Next saves the step and moves forward, or on the last step finishes, restarts the
 * app and resets SetupManager. Previous only moves back. An empty step list finishes setup at
 * once, without giving the pager an adapter.
 */
package com.draritia.garrinix.ui.setup

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.App
import com.draritia.garrinix.BaseActivity
import com.draritia.garrinix.ControllerIds
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.R
import com.draritia.garrinix.SetupManager
import com.draritia.garrinix.StartItemView
import com.pixplicity.multiviewpager.MultiViewPager

@SuppressLint("Registered")
open class SetupActivity : BaseActivity(), ViewPager.OnPageChangeListener {
    /**
     * Keyed by pager position. instantiateItem adds entries and nothing removes them, so a page
     * keeps its view and state when the pager destroys and recreates it.
     */
    val pageViews = SparseArray<StartItemView>()
    lateinit var toolbar: Toolbar
    private lateinit var pagerAdapter: SetupPagerAdapter
    lateinit var setupSteps: List<SetupStep>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        toolbar = findViewById(ControllerIds.action_bar_container)
        // The !! throws if the launching intent lacks the extra.
        setupSteps = intent.getParcelableArrayListExtra("KEY_PREFS")!!

        initViews()
    }

    override fun onDestroy() {
        // Runs on every destroy, so SetupManager is reset even when the user leaves without
        // finishing.
        SetupManager.reset()
        super.onDestroy()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        if (App.isDebug()) Logger2.debug(TAG, "onPageSelected() position: $position")
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (App.isDebug()) Logger2.debug(TAG, "onPageScrollStateChanged() state: $state")

        // The current page's setting is saved as soon as a swipe starts.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            val position = findViewById<MultiViewPager>(ControllerIds.view_pager).currentItem
            pageViews.get(position).saveSetting()
        }
    }

    fun advance() {
        advanceCurrentStep()
    }

    fun goToPreviousPage() {
        val position = findViewById<MultiViewPager>(ControllerIds.view_pager).currentItem
        // On the first page, previous does nothing.
        if (position > 0) {
            findViewById<MultiViewPager>(ControllerIds.view_pager).setCurrentItem(position - 1)
        }
    }

    fun finishSetup() {
        finish()
        ActivityHelper.restartApp(this)
        SetupManager.reset()
    }

    fun advanceCurrentStep() {
        val position = findViewById<MultiViewPager>(ControllerIds.view_pager).currentItem

        // On the first page, the pager is laid out again and redrawn before the move.
        if (position == 0) {
            findViewById<MultiViewPager>(ControllerIds.view_pager).requestLayout()
            findViewById<MultiViewPager>(ControllerIds.view_pager).invalidate()
        }

        // The position is read now, but the move is posted so it runs after the layout requested
        // above.
        findViewById<MultiViewPager>(ControllerIds.view_pager).post { advanceToPage(position, this) }
    }

    fun initViews() {
        try {
            // A failure to install the toolbar as the action bar is logged, and setup continues.
            setSupportActionBar(toolbar)
        } catch (e: Throwable) {
            Logger2.error(e)
        }

        // With no steps, finishSetup runs, but the button listeners below are still attached.
        if (setupSteps.isEmpty()) {
            finishSetup()
        } else {
            pagerAdapter = SetupPagerAdapter()
            findViewById<MultiViewPager>(ControllerIds.view_pager).setAdapter(pagerAdapter)
            findViewById<MultiViewPager>(ControllerIds.view_pager).addOnPageChangeListener(this)
        }

        findViewById<Button>(ControllerIds.button_previous).setOnClickListener { onPreviousClick(this, it) }
        findViewById<Button>(ControllerIds.button_next).setOnClickListener { onNextClick(this, it) }
    }

    companion object {
        private val TAG = SetupActivity::class.java.simpleName

        // saves the current step, then moves to the next page or finishes after the last step
        private fun advanceToPage(position: Int, activity: SetupActivity) {
            // With 3 steps, position 0 or 1 saves and moves to page 1 or 2, and position 2 saves
            // and finishes. A position of 3 or more finishes without saving.
            if (position < activity.setupSteps.size) {
                activity.pageViews.get(position).saveSetting()
                if (position == activity.setupSteps.size - 1) {
                    // last step finish
                    activity.finishSetup()
                } else {
                    activity.findViewById<MultiViewPager>(ControllerIds.view_pager).setCurrentItem(position + 1)
                }
            } else {
                // finish
                activity.finishSetup()
            }
        }

        private fun onPreviousClick(activity: SetupActivity, v: View) {
            activity.goToPreviousPage()
        }

        private fun onNextClick(activity: SetupActivity, v: View) {
            activity.advance()
        }
    }

    private inner class SetupPagerAdapter : PagerAdapter() {

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }

        override fun getCount(): Int {
            return setupSteps.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The cached view is reused if present, so the StartItemView for a step is created at
            // most once.
            var pageView = pageViews.get(position)
            if (pageView == null) {
                pageView = StartItemView.create(this@SetupActivity, setupSteps[position])
                pageViews.put(position, pageView)
            }
            container.addView(pageView)
            return pageView
        }

        override fun isViewFromObject(view: View, item: Any): Boolean {
            // instantiateItem returns the page view itself, so an identity check is enough.
            return view === item
        }
    }
}
