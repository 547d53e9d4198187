/*
 * Coordinator layout behavior that shows or hides the add button as the home grid scrolls.
 * Accepting vertical scrolls makes onNestedScroll run for each one; it shows the button once the
 * first visible item is past position 0 and the list fragment is not in action mode, and otherwise
 * hides it with an animation.
 */
package com.draritia.garrinix.ui.home

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class AddFabBehavior(val context: Context, attrs: AttributeSet?) : FloatingActionButton.Behavior() {

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: FloatingActionButton, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type)
        // Assumes the scroll target is a RecyclerView with a GridLayoutManager; any other manager
        // makes the cast throw, and none hides the button.
        val layoutManager = (target as RecyclerView).layoutManager as GridLayoutManager?
        if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() > 0 && !(context as HomeActivity).listFragment.isActionModeActive) {
            if (child.visibility != View.VISIBLE) {
                child.show()
            }
            return
        }
        if (child.visibility != View.VISIBLE) {
            return
        }
        child.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
            @SuppressLint("RestrictedApi")
            override fun onHidden(fab: FloatingActionButton) {
                super.onHidden(fab)
                // INVISIBLE instead of GONE keeps the button receiving nested scroll callbacks,
                // since CoordinatorLayout skips GONE children, so a later scroll can show it
                // again.
                fab.visibility = View.INVISIBLE
            }
        })
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: FloatingActionButton, directTargetChild: View, target: View, nestedScrollAxes: Int, type: Int): Boolean {
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type)
    }

}
