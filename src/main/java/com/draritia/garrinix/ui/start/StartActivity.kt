/*
 * Pages through the StartPreference list passed in the launching intent, one pager page per entry,
 * then finishes and opens the main screen. onCreate reads the list and setupViews attaches
 * StartPagerAdapter, which creates a GuidePageView per position and caches it in pageViews. The
 * next button activates the current page before advancing, and on the last page, or with an empty
 * list, finishAndLaunchMain ends the flow and stops the session tracker.
 */
package com.draritia.garrinix.ui.start

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.draritia.garrinix.AutoAppHolder
import com.draritia.garrinix.BaseActivity
import com.draritia.garrinix.BasePagerAdapter
import com.draritia.garrinix.ActivityNavigator
import com.draritia.garrinix.GuidePageView
import com.draritia.garrinix.Logger
import com.draritia.garrinix.R
import com.draritia.garrinix.SessionTracker
import com.pixplicity.multiviewpager.MultiViewPager

/**
 * Shows the start preferences page by page and launches the main screen after the last one.
 */
@SuppressLint("Registered")
class StartActivity : BaseActivity(), ViewPager.OnPageChangeListener {
	/**
	 * The listener interface requires this override; scroll offsets are not used.
	 */
	override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

	}

	/**
	 * Entries are added in instantiateItem and never removed, so a position the pager destroys and
	 * recreates gets back the same view instance.
	 */
	private val pageViews: SparseArray<GuidePageView> = SparseArray()
	private var pagerAdapter: StartPagerAdapter? = null
	private lateinit var toolbar: Toolbar
	private lateinit var startPreferences: List<StartPreference>

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_start)
		toolbar = findViewById(R.id.action_bar_container)
		// The !! throws if the KEY_PREFS extra is missing, so callers must always supply the list.
		startPreferences = intent.getParcelableArrayListExtra<StartPreference>("KEY_PREFS")!!

		setupViews()
	}

	override fun onDestroy() {
		// Stops the session tracker even when the user leaves before reaching the last page.
		SessionTracker.getInstance().stop()

		super.onDestroy()
	}

	override fun onPageScrollStateChanged(state: Int) {
		if (AutoAppHolder.isLoggable()) {
			Logger.debug(TAG, "onPageScrollStateChanged() state: $state")
		}
		when (state) {
			ViewPager.SCROLL_STATE_IDLE -> {
			}

			// At drag start currentItem is still the page being left, so that page is activated,
			// as the next button does before advancing.
			ViewPager.SCROLL_STATE_DRAGGING -> {
				val position = findViewById<MultiViewPager>(R.id.viewPager).currentItem
				val currentView = pageViews.get(position)
				currentView.activate()
			}

			ViewPager.SCROLL_STATE_SETTLING -> {
			}
		}
	}

	override fun onPageSelected(position: Int) {
		if (AutoAppHolder.isLoggable()) {
			Logger.debug(TAG, "onPageSelected() position: $position")
		}
	}

	private fun setupViews() {
		// A toolbar failure is only logged, so the pager and buttons are still set up.
		try {
			setupToolbar(toolbar)
		} catch (error: Throwable) {
			Logger.error(error)
		}

		// With no preferences there is nothing to show, so no adapter is attached and the main
		// screen opens at once.
		if (startPreferences.isEmpty()) {
			finishAndLaunchMain()
		} else {
			pagerAdapter = StartPagerAdapter()
			findViewById<MultiViewPager>(R.id.viewPager).adapter = pagerAdapter
			findViewById<MultiViewPager>(R.id.viewPager).addOnPageChangeListener(this)
		}

		val previousButton = findViewById<Button>(R.id.buttonPrevious)
		previousButton.setOnClickListener { goToPreviousPage() }

		val nextButton = findViewById<Button>(R.id.buttonNext)
		nextButton.setOnClickListener { goToNextPage() }
	}

	private fun goToNextPage() {
		scrollToNextPage()
	}

	private fun goToPreviousPage() {
		val currentPage = findViewById<MultiViewPager>(R.id.viewPager).currentItem

		// Does nothing on the first page.
		if (currentPage > 0) {
			findViewById<MultiViewPager>(R.id.viewPager).currentItem = currentPage - 1
		}
	}

	private fun scrollToNextPage() {
		val currentPage = findViewById<MultiViewPager>(R.id.viewPager).currentItem
		// On the first page the pager is re-measured and redrawn before the posted step runs.
		if (currentPage == 0) {
			findViewById<MultiViewPager>(R.id.viewPager).requestLayout()
			findViewById<MultiViewPager>(R.id.viewPager).invalidate()
		}

		// currentPage was read before posting. With 3 preferences, pages 0 and 1 are activated and
		// the pager moves to 1 or 2, while page 2 is activated and ends the flow.
		findViewById<MultiViewPager>(R.id.viewPager).post {
			if (currentPage < startPreferences.size) {
				val currentView = pageViews.get(currentPage)
				currentView.activate()

				if (currentPage == startPreferences.size - 1) {
					finishAndLaunchMain()
				} else {
					findViewById<MultiViewPager>(R.id.viewPager).currentItem = currentPage + 1
				}
			} else {
				// A position at or past the list size also ends the flow.
				finishAndLaunchMain()
			}
		}
	}

	/**
	 * Reached from setupViews for an empty list and from scrollToNextPage on the last page.
	 */
	private fun finishAndLaunchMain() {
		finish()

		ActivityNavigator.launchMain(this)

		SessionTracker.getInstance().stop()
	}

	private inner class StartPagerAdapter : BasePagerAdapter() {

		override fun getCount(): Int = startPreferences.size

		override fun instantiateItem(container: ViewGroup, position: Int): Any {
			// The view is built through GuidePageView.factory only the first time a position is
			// requested; later calls re-add the cached instance.
			var pageView: GuidePageView? = pageViews.get(position)
			if (pageView == null) {
				pageView = GuidePageView.factory.create(this@StartActivity, startPreferences[position])
				pageViews.put(position, pageView)
			}

			container.addView(pageView)

			return pageView
		}

		/**
		 * Only detaches the view; its pageViews entry stays for reuse.
		 */
		override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
			container.removeView(obj as View)
		}

		/**
		 * The page object is the view itself, so an identity check matches them.
		 */
		override fun isViewFromObject(view: View, obj: Any): Boolean {
			return view === obj
		}
	}

	companion object {
		private val TAG = StartActivity::class.java.simpleName
	}
}
