package com.draritia.garrinix

import android.content.Context
import android.widget.FrameLayout

/**
 * The head of the home screen's drawer: the app's name.
 */
class NavHeaderView(context: Context) : FrameLayout(context) {

    init {
        inflate(context, R.layout.view_nav_header, this)
    }
}
